/*
 * Ties a delegate JobScope to an outbound and an inbound connection job so that one job handle
 * drives all three. Completing or cancelling the manager first ends the outbound job (a
 * half-close) and then the delegate. The inbound job is never ended here; it is only read by the
 * state getters and by join. Every coroutine-context, child and completion-handler call goes
 * straight to the delegate, while the state getters combine all three jobs.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.google.testing.platform.lib.grpc.stream.manager

import com.google.testing.platform.lib.coroutines.scope.JobScope
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ChildHandle
import kotlinx.coroutines.ChildJob
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CompletionHandler
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job

/** Manage the client side gRPC connection, acting as a proxy to [delegateScope]
 *
 * Joining waits for the inbound connection, the outbound connection and [delegateScope] in turn,
 * so that all of them are terminated.
 *
 * @param outboundConnection connection to the remote server.
 * @param inboundConnection connection from the remote server.
 * @param delegateScope delegate behavior to this [JobScope]
 */
internal class ClientGrpcConnectionManager(
    private val outboundConnection: CompletableJob,
    private val inboundConnection: CompletableJob,
    private val delegateScope: JobScope,
) : JobScope {
  /**
   * The state getters below fold over this list, so the manager's reported state mixes the
   * delegate with both connections.
   */
  private val jobs = listOf(delegateScope, inboundConnection, outboundConnection)

  /**
   * Returns false once outbound is no longer active, so repeated calls are no-ops. Otherwise it
   * returns what complete or completeExceptionally reports; a null cause means normal completion.
   */
  private fun startHalfClose(cause: Throwable? = null): Boolean {
    if (!outboundConnection.isActive) {
      return false
    }

    return when (cause) {
      null -> outboundConnection.complete()
      else -> outboundConnection.completeExceptionally(cause)
    }
  }

  /**
   * The cause reaches outbound through completeExceptionally rather than cancel, and a null cause
   * completes outbound normally.
   */
  override fun cancel(cause: CancellationException?) {
    startHalfClose(cause)
    if (delegateScope.isActive) {
      delegateScope.cancel(cause)
    }
  }

  /**
   * Returns false whenever the delegate is inactive, even if outbound was just completed. Example:
   * the delegate is active, its complete() returns false, and outbound was active, so the result
   * is true.
   */
  override fun complete(): Boolean {
    val outboundSuccess = startHalfClose()
    return delegateScope.isActive && (delegateScope.complete() || outboundSuccess)
  }

  /**
   * Unlike complete, this returns true when only outbound succeeded, even if the delegate was
   * already inactive.
   */
  override fun completeExceptionally(exception: Throwable): Boolean {
    val outboundSuccess = startHalfClose(exception)
    return (delegateScope.isActive && delegateScope.completeExceptionally(exception)) || outboundSuccess
  }

  override val isActive: Boolean
    get() =  jobs.fold(false) { acc, job -> acc || job.isActive }

  /**
   * True when any one of the three jobs was cancelled; a normally completed job does not count.
   */
  override val isCancelled: Boolean
    get() = jobs.fold(false) { acc, job -> acc || job.isCancelled }

  /**
   * A job that is still cancelling counts as done here, because isCancelled is already true while
   * cancellation is in progress.
   */
  override val isCompleted: Boolean
    get() = jobs.fold(true) { acc, job -> acc && (job.isCompleted || job.isCancelled) }

  override suspend fun join() {
    inboundConnection.join()
    outboundConnection.join()
    delegateScope.join()
  }

  /**
   * Children attach to the delegate, so they reach the manager's state only through the delegate's
   * own status.
   */
  override fun attachChild(child: ChildJob): ChildHandle = delegateScope.attachChild(child)

  override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
      delegateScope.fold(initial, operation)

  override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
      delegateScope[key]

  /**
   * Reports only the delegate's cancellation, never a connection's failure.
   */
  override fun getCancellationException(): CancellationException =
      delegateScope.getCancellationException()

  override val children: Sequence<Job>
    get() = delegateScope.children

  override val coroutineContext: CoroutineContext
    get() = delegateScope.coroutineContext

  override val key: CoroutineContext.Key<*>
    get() = delegateScope.key

  override fun invokeOnCompletion(handler: CompletionHandler): DisposableHandle =
      delegateScope.invokeOnCompletion(handler)

  override fun invokeOnCompletion(
      onCancelling: Boolean,
      invokeImmediately: Boolean,
      handler: CompletionHandler
  ): DisposableHandle =
      delegateScope.invokeOnCompletion(onCancelling, invokeImmediately, handler)

  override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
      delegateScope.minusKey(key)

  override fun plus(context: CoroutineContext): CoroutineContext =
      delegateScope.plus(context)

  override fun start(): Boolean =
      delegateScope.start()
}
