package com.google.testing.platform.lib.grpc.stream

import com.google.testing.platform.lib.coroutines.scope.JobScope
import com.google.testing.platform.lib.coroutines.scope.jobScope
import com.google.testing.platform.lib.grpc.stream.GrpcStreamChannel.Factory.CLIENT
import com.google.testing.platform.lib.grpc.stream.GrpcStreamChannel.Factory.GrpcStreamHostType
import com.google.testing.platform.lib.grpc.stream.GrpcStreamChannel.Factory.SERVICE
import com.google.testing.platform.lib.grpc.stream.inbound.InboundGrpcChannel
import com.google.testing.platform.lib.grpc.stream.inbound.inboundGrpcChannel
import com.google.testing.platform.lib.grpc.stream.manager.clientGrpcConnectionManager
import com.google.testing.platform.lib.grpc.stream.manager.serviceGrpcConnectionManager
import com.google.testing.platform.lib.grpc.stream.outbound.OutboundGrpcChannel
import com.google.testing.platform.lib.grpc.stream.outbound.outboundGrpcChannel
import io.grpc.stub.StreamObserver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.Channel.Factory.UNLIMITED
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

/**
 * Both directions of a gRPC stream as one channel: sends go to the remote peer, receives come from
 * it, and the job ends with the connection.
 */
interface GrpcStreamChannel<I, O> : CompletableJob, SendChannel<O>, ReceiveChannel<I> {

  @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
  override fun cancel() = cancel(null as CancellationException?)

  @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
  override fun cancel(cause: Throwable?) = true.also { cancel(cause as? CancellationException) }

  /** The host types of a stream, the side that the stream channel is built for. */
  companion object Factory {
    /** The service side, answering a remote client. */
    const val SERVICE = 0

    /** The client side, calling a remote service through a stub. */
    const val CLIENT = 1

    /** Marks an Int that must be [SERVICE] or [CLIENT]. */
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.VALUE_PARAMETER)
    annotation class GrpcStreamHostType
  }
}

/**
 * Creates a [GrpcStreamChannel] backed by the given channels and connection manager.
 *
 * @param outboundGrpcChannel A [OutboundGrpcChannel] implementation.
 * @param inboundGrpcChannel A [InboundGrpcChannel] implementation.
 * @param connectionManager A [CompletableJob] that manages the connection.
 */
fun <I, O> GrpcStreamChannel(
  outboundGrpcChannel: OutboundGrpcChannel<in O>,
  inboundGrpcChannel: InboundGrpcChannel<I>,
  connectionManager: CompletableJob
): GrpcStreamChannel<I, O> =
  DefaultGrpcStreamChannel(inboundGrpcChannel, outboundGrpcChannel, connectionManager)

/**
 * Creates a ready-to-use [GrpcStreamChannel] (that can also be handle as a [Channel]).
 *
 * @param outboundGrpcChannel A [OutboundGrpcChannel] implementation.
 * @param inboundGrpcChannel A [InboundGrpcChannel] implementation.
 * @param hostType Either [SERVICE] or [CLIENT], selecting the connection manager.
 * @receiver A [JobScope] the channel runs in.
 */
fun <I, O> JobScope.grpcStreamChannel(
  outboundGrpcChannel: OutboundGrpcChannel<in O>,
  inboundGrpcChannel: InboundGrpcChannel<I>,
  @GrpcStreamHostType hostType: Int
): GrpcStreamChannel<I, O> {

  // Accordingly to the proper factory setup for the `node instance` side.
  val connectionManager = when (hostType) {
    // The SERVICE and CLIENT managers receive the same outbound and inbound channels; only the
    // choice of manager differs.
    SERVICE -> this.serviceGrpcConnectionManager(outboundGrpcChannel, inboundGrpcChannel)
    CLIENT -> this.clientGrpcConnectionManager(outboundGrpcChannel, inboundGrpcChannel)

    // Catch any possible changed or incorrect [GrpcStreamHostType] type.
    else -> throw IllegalArgumentException(
      """${GrpcStreamChannel::class.java.name} must be, either,
      a ${GrpcStreamChannel.SERVICE} (SERVICE) or ${GrpcStreamChannel.CLIENT} (CLIENT). But was value: $hostType.
      Check ${GrpcStreamChannel.Factory::class.java.name} for available options.
      """
    )
  }

  // Create the channel that can be used by the `node` side.
  val streamChannel = GrpcStreamChannel(
    outboundGrpcChannel,
    inboundGrpcChannel,
    connectionManager
  )

  // Wait for the inbound and outbound channels to complete, then for the stream channel itself.
  launch {
    // The joins run strictly in order, so the stream channel's own job is awaited only after both
    // inbound and outbound have completed. Because this coroutine is launched in this scope, the
    // scope's job stays active until all three finish.
    inboundGrpcChannel.join()

    outboundGrpcChannel.join()

    streamChannel.join()
  }

  // Returned at once; the joining coroutine above runs concurrently and does not delay this call.
  return streamChannel
}

/**
 * A [GrpcStreamChannel] builder to be used on the `stub` level.
 *
 * @param coroutineScope The [CoroutineScope] the channel runs in.
 * @param outboundChannel A [Channel] delegate for the outbound messages.
 * @param inboundChannel A [Channel] delegate for the inbound messages received by the
 * [StreamObserver] handlers.
 * @param stubCall The gRPC stub method to be called with the inbound [StreamObserver] instance,
 * returning the outbound [StreamObserver].
 */
fun <I, O> StubGrpcStreamChannel(
  coroutineScope: CoroutineScope,
  outboundChannel: Channel<O> = Channel(UNLIMITED),
  inboundChannel: Channel<I> = Channel(UNLIMITED),
  stubCall: (StreamObserver<I>) -> StreamObserver<O>
): GrpcStreamChannel<I, O> {

  // Use the [JobScope] facility to collect `inbound` responses and to build the
  // [GrpcStreamChannel] through `jobScope.grpcStreamChannel`.
  val jobScope = coroutineScope.jobScope()

  // Setup of the `inbound` channel. Its `observer` is handed to the stub.
  val inboundGrpcChannel = jobScope.inboundGrpcChannel(inboundChannel)

  // Call the stub with the inbound observer and wrap the returned outbound observer.
  val outboundGrpcChannel = jobScope.outboundGrpcChannel(
    stubCall(inboundGrpcChannel.observer),
    outboundChannel
  )

  // Create the client side [GrpcStreamChannel].
  // Always built with CLIENT, since this side makes the stub call. The stub was already invoked
  // with the inbound observer before the stream channel existed, so inbound messages can be
  // buffered in the inbound channel before the caller starts receiving.
  return jobScope.grpcStreamChannel(
    outboundGrpcChannel,
    inboundGrpcChannel,
    CLIENT
  )
}
