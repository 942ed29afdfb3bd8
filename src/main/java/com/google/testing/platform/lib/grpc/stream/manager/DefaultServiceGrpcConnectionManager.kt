/*
 * Wraps a delegate JobScope with an inbound and an outbound gRPC channel and fans every completion
 * or cancellation out to all of them. The order is the outbound channel first, then the inbound
 * channel's observer, then the inbound channel's job, and the delegate last. All other Job and
 * CoroutineContext members read only the delegate, so the reported state ignores whether either
 * channel has ended. The results from complete and completeExceptionally come from the delegate
 * alone, and the channels' own results are dropped.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.google.testing.platform.lib.grpc.stream.manager

import com.google.testing.platform.lib.coroutines.scope.JobScope
import com.google.testing.platform.lib.grpc.stream.inbound.InboundGrpcChannel
import com.google.testing.platform.lib.grpc.stream.outbound.OutboundGrpcChannel
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ChildHandle
import kotlinx.coroutines.ChildJob
import kotlinx.coroutines.CompletionHandler
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job

/** Manage a service gRPC connection, proxying behavior to [delegateScope]
 *
 * Propagates cancellation and completion signals to both the inbound and outbound connections.
 *
 * @param delegateScope delegate behavior to this [JobScope]
 * @param inboundConnection [InboundGrpcChannel] from the remote peer.
 * @param outboundConnection [OutboundGrpcChannel] to the remote peer.
 */
class DefaultServiceGrpcConnectionManager(
    private val delegateScope: JobScope,
    val inboundConnection: InboundGrpcChannel<*>,
    private val outboundConnection: OutboundGrpcChannel<*>,
) : JobScope {
  /**
   * The observer gets onError only for a non-null cause, but onCompleted always follows. The
   * observer is notified before the inbound channel itself is cancelled.
   */
  override fun cancel(cause: CancellationException?) {
    outboundConnection.cancel(cause)
    if (cause != null) {
      inboundConnection.observer.onError(cause)
    }
    inboundConnection.observer.onCompleted()
    inboundConnection.cancel(cause)
    delegateScope.cancel(cause)
  }

  /**
   * There is no guard against repeat calls, so each call notifies the inbound observer again. The
   * result depends only on the delegate.
   */
  override fun complete(): Boolean {
    outboundConnection.complete()
    inboundConnection.observer.onCompleted()
    inboundConnection.complete()
    return delegateScope.complete()
  }

  /**
   * The inbound observer sees onError and then onCompleted, the same sequence that cancel produces
   * for a non-null cause.
   */
  override fun completeExceptionally(exception: Throwable): Boolean {
    outboundConnection.completeExceptionally(exception)
    inboundConnection.observer.onError(exception)
    inboundConnection.observer.onCompleted()
    inboundConnection.completeExceptionally(exception)
    return delegateScope.completeExceptionally(exception)
  }

  /**
   * Children attach to the delegate, not to either channel.
   */
  override fun attachChild(child: ChildJob): ChildHandle = delegateScope.attachChild(child)

  override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
    delegateScope.fold(initial, operation)

  override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
    delegateScope[key]

  override fun getCancellationException(): CancellationException =
    delegateScope.getCancellationException()

  override val children: Sequence<Job>
    get() = delegateScope.children

  override val coroutineContext: CoroutineContext
    get() = delegateScope.coroutineContext

  override val isActive: Boolean
    get() = delegateScope.isActive

  override val isCancelled: Boolean
    get() = delegateScope.isCancelled

  override val isCompleted: Boolean
    get() = delegateScope.isCompleted

  /**
   * This returns once the delegate terminates and does not separately wait for either channel.
   */
  override suspend fun join() = delegateScope.join()

  override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = delegateScope.minusKey(key)

  override fun plus(context: CoroutineContext): CoroutineContext = delegateScope.plus(context)

  /**
   * Starting affects only the delegate; the channels are not started here.
   */
  override fun start(): Boolean = delegateScope.start()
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
}
