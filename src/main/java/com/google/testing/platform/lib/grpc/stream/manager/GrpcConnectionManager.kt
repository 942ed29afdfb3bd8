package com.google.testing.platform.lib.grpc.stream.manager

import com.google.testing.platform.lib.coroutines.scope.JobScope
import com.google.testing.platform.lib.grpc.stream.inbound.InboundGrpcChannel
import com.google.testing.platform.lib.grpc.stream.outbound.OutboundGrpcChannel
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Factory to create a Client side gRPC connection manager
 *
 * Once the inbound connection terminates, the manager is completed (if it is not already)
 * and then waits for the outbound connection to terminate as well.
 *
 * @param scope [JobScope] that this job proxies to
 * @param outboundConnection Channel from the client to a remote service
 * @param inboundConnection Channel from the remote service to the client
 * @return [CompletableJob] that proxies to [scope], but waits on the completion of
 *  [inboundConnection] before signalling completion to the remote service through [outboundConnection]
 */
internal fun ClientGrpcConnectionManager(
    scope: JobScope,
    outboundConnection: CompletableJob,
    inboundConnection: CompletableJob
) : CompletableJob = ClientGrpcConnectionManager(outboundConnection, inboundConnection, scope).apply {
    // ATOMIC keeps this coroutine from being cancelled before it starts, so the finally block
    // always runs. It is launched on the manager, which supplies the delegate's context.
    launch(start = CoroutineStart.ATOMIC) {
          try {
            inboundConnection.join()
          } finally {
            // isCompleted needs all three jobs done. complete() half-closes outbound.
            if (!isCompleted) {
              complete()
            }
            // Keeps this coroutine running until outbound has also terminated, even if the inbound
            // join was cancelled: NonCancellable keeps this join from throwing at once.
            withContext(NonCancellable) { outboundConnection.join() }
          }
        }
}

/** Manages a Server gRPC Connection
 *
 * The returned [CompletableJob] acts as a proxy to [scope] and is completed
 * as soon as either [inboundConnection] or [outboundConnection] terminates.
 *
 * @param scope External scope that should be tied to the lifecycle of this service
 * @param outboundConnection Connection to a remote subject
 * @param inboundConnection Connection from or through a remote or local oracle
 * @return [CompletableJob] managing both connections
 */
fun ServiceGrpcConnectionManager(
    scope: JobScope,
    outboundConnection: OutboundGrpcChannel<*>,
    inboundConnection: InboundGrpcChannel<*>): CompletableJob {

    return DefaultServiceGrpcConnectionManager(scope, inboundConnection, outboundConnection).apply {
      // The context is the delegate's context plus a name, since plus goes through the manager.
      // ATOMIC lets the watcher run even if cancelled before starting.
      scope.launch(this + CoroutineName("Inbound Watcher"), start = CoroutineStart.ATOMIC) {
         inboundConnection.join()
         complete()
      }

      // Whichever connection terminates first calls complete() on the manager.
      scope.launch {
        outboundConnection.join()
        complete()
      }
    }
}

/**
 * The receiver becomes the scope. Note that the class constructor takes outbound first.
 */
fun JobScope.clientGrpcConnectionManager(
    outboundConnection: CompletableJob,
    inboundConnection: CompletableJob) : CompletableJob =
    ClientGrpcConnectionManager(this, outboundConnection, inboundConnection)

fun JobScope.serviceGrpcConnectionManager(
    outboundConnection: OutboundGrpcChannel<*>,
    inboundConnection: InboundGrpcChannel<*>): CompletableJob =
    ServiceGrpcConnectionManager(this, outboundConnection, inboundConnection)
