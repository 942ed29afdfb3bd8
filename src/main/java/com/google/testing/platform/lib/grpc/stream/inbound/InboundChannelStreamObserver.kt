@file:Suppress("DEPRECATION_ERROR")

package com.google.testing.platform.lib.grpc.stream.inbound

import com.google.testing.platform.lib.coroutines.channel.job.ChannelJob
import com.google.testing.platform.lib.coroutines.scope.JobScope

import io.grpc.stub.StreamObserver

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.sequences.Sequence

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.ChildHandle
import kotlinx.coroutines.ChildJob
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.sendBlocking

/**
 * A [StreamObserver] with the ability to directly invoke
 * a [ChannelJob], which backs the contract of a
 * [ReceiveChannel] or inbound [InboundGrpcChannel].
 * More specifically this class implements the following contracts:
 *  * [StreamObserver] - Can receive messages forwarded from a remote source over gRPC
 *  * [ChannelJob] - Represents a inbound channel connection from a remote source over gRPC
 *  * [JobScope] - Represents an asynchronous reactive job that can send and receive data while active
 *
 * **Note**: Invoking any of the receive operators is equivalent
 * to using this class directly as a <T> [ReceiveChannel].
 *
 * [InboundChannelStreamObserver] can be used to write across
 * a <T> [ReceiveChannel] or [Channel] via a [StreamObserver]
 * like so:
 * ```
 * scope.launch {
 *   // Read directly from inboundChannel
 *   inboundChannel.consumeEach { /** ... **/ }
 * }
 * // Directly invoke onNext(...) to write to the channel
 * inboundChannel.onNext(...)
 * ```
 * @param channel - an inbound channel to forward messages from the stream to
 * @param scope   - The CoroutineScope to run this job in
 */
class InboundChannelStreamObserver<T> constructor(
    // The inbound channel to write data received by gRPC to
    private val channel: Channel<T>,
    // The coroutine scope used to run the inbound channel job
    private val scope: JobScope,
    // The channel job backing the ReceiveChannel and JobScope contracts
    private val delegate: ChannelJob<T> = ChannelJob(channel, scope)
) : StreamObserver<T>,
  InboundGrpcChannel<T>,
  ReceiveChannel<T> by delegate,
  JobScope {
  /**
   * The delegate viewed as a [JobScope]; the [JobScope] members
   * not overridden with custom behaviour below forward to it.
   */
  private val delegateScope: JobScope = delegate
  // Completed once the gRPC stream has finished
  private val observerJob = Job()
  // Set once the stream has completed; guards against completing more than once.
  private val completed: AtomicBoolean = atomic(false)
  /**
   * Adapt the received flows close mechanism to a gRPC close.
   */
  private fun observerComplete(cause: Throwable? = null): Unit {
    // Only the first call to finish the stream gets past here; later calls from onCompleted,
    // onError or a rejected onNext do nothing.
    if (!completed.getAndSet(true)) {
      // We complete the observation job here
      observerJob.complete()
      // The observer job must be completed before this point, because complete() below returns
      // true only once observerJob has completed.
      if(cause != null) {
        // Here we forward the cause to close in the event it failed.
        channel.close(cause)
        // A failed stream closes the channel with the cause, so readers see that error instead of
        // a normal end.
        completeExceptionally(cause)
      } else {
        channel.close()
        complete()
      }
    }
  }
  /**
   * We actually transmit the provided value to the underlying channel here.
   */
  private fun observerSend(value: T): Unit {
    // onNext is not a suspend function, so this blocks the calling gRPC thread until the channel
    // accepts the value.
    channel.sendBlocking(value)
  }
  override val observer: StreamObserver<T>
    get() = this
  // Cancellation is only forwarded once the stream has completed.
  override fun cancel(cause: CancellationException?) {
    // A cancel that arrives while the stream is still open is ignored and never reaches the
    // delegate.
    if (completed.value) {
      delegate.cancel(cause)
    }
  }
  /**
   * Stays true until the stream completes, whatever the state of the scope.
   */
  override val isActive: Boolean
    get() = !completed.value || scope.isActive
  /**
   * Reports cancelled only after the stream has completed.
   */
  override val isCancelled: Boolean
    get() = completed.value && scope.isCancelled
  override val isCompleted: Boolean
    get() = completed.value && scope.isCompleted
  /**
   * Returns false, without completing the scope, while the gRPC stream is still open.
   */
  override fun complete(): Boolean = observerJob.isCompleted && scope.complete()
  override suspend fun join() {
    // Joins both the observation and data stream,
    // which must both end for the join to complete.
    observerJob.join()
    // The scope is joined only after the observer job, so join returns after the stream has ended
    // and the scope has finished.
    scope.join()
  }
  override fun onCompleted() = observerComplete()
  override fun onError(error: Throwable?): Unit {
    // A null error is treated as a normal completion.
    if(error == null) {
      observerComplete()
    } else {
      observerComplete(
          InboundGrpcChannelException(
          """
            |Remote GRPC connection closed with an error.
            |Received Message: ${error.message}
            |""".trimMargin(), error)
      )
    }
  }
  override fun onNext(value: T) {
    // Fail instead of sending if the underlying channel has already been closed.
    if(channel.isClosedForSend) {
      // The message embeds the channel's string form to identify which channel was closed.
      val e = InboundGrpcChannelException("""
          |The Channel this connection pushes to has already been closed, but
          |${InboundChannelStreamObserver::class.java.name} is still receiving messages.
          |Possible causes:
          | 1 - The ${InboundGrpcChannel::class.java} was closed locally rather than allowing the
          |   remote connection to complete the connection.
          | 2 - This ${InboundChannelStreamObserver::class.java.simpleName} is being used
          |   outside of this context and did not stop sending messages (using onNext(...)) after
          |   this ${InboundGrpcChannel::class.java.simpleName} was closed.
          |Channel: $channel
          """.trimMargin())
      // The channel is closed with this exception before it is thrown, so readers also fail. On a
      // later call the completion step does nothing, but the exception is still thrown.
      observerComplete(e)
      throw e
    }
      // Send the gRPC message
      observerSend(value)
  }
  // The remaining JobScope members forward to the delegate.
  override fun attachChild(child: ChildJob): ChildHandle = delegateScope.attachChild(child)
  override fun completeExceptionally(exception: Throwable): Boolean = delegateScope.completeExceptionally(exception)
  override fun <R> fold(initial: R, operation: (R, Element) -> R): R = delegateScope.fold(initial, operation)
  override fun <E : Element> get(key: Key<E>): E? = delegateScope.get(key)
  override fun getCancellationException(): CancellationException =
      delegateScope.getCancellationException()
  override val children: Sequence<Job>
    get() = delegateScope.children
  override val coroutineContext: CoroutineContext
    get() = delegateScope.coroutineContext
  override val key: Key<*>
    get() = delegateScope.key
  override fun invokeOnCompletion(handler: (Throwable?) -> Unit): DisposableHandle = delegateScope.invokeOnCompletion(handler)
  override fun invokeOnCompletion(
      onCancelling: Boolean,
      invokeImmediately: Boolean,
      handler: (Throwable?) -> Unit
  ): DisposableHandle = delegateScope.invokeOnCompletion(onCancelling, invokeImmediately, handler)
  override fun minusKey(key: Key<*>): CoroutineContext = delegateScope.minusKey(key)
  override fun plus(context: CoroutineContext): CoroutineContext = delegateScope.plus(context)
  override fun start(): Boolean = delegateScope.start()
}
