package com.google.testing.platform.lib.grpc.stream.inbound

import com.google.testing.platform.lib.coroutines.scope.JobScope
import com.google.testing.platform.lib.coroutines.scope.jobScope

import io.grpc.stub.StreamObserver

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/**
 * A [ReceiveChannel] of the messages that a remote peer sends over gRPC to [observer].
 */
interface InboundGrpcChannel<T> : ReceiveChannel<T>, JobScope {
  /** The [StreamObserver] that gRPC writes the remote peer's messages to. */
  val observer: StreamObserver<T>

  @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
  override fun cancel() = cancel(null as CancellationException?)

  @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
  override fun cancel(cause: Throwable?) = true.also { cancel(cause as? CancellationException) }
}

/**
 * Thrown when the remote peer ends the stream with an error, or sends after the channel closed.
 */
class InboundGrpcChannelException(message: String, cause: Throwable? = null) :
  RuntimeException(message, cause)

/**
 * Constructs a new [InboundChannelStreamObserver] and launches
 * a coroutine in [scope] that waits for it to complete.
 * @param scope   - The CoroutineScope to run this job in
 * @param channel - A <T> channel that forwards messages to the InboundGrpcChannel
 */
fun <T> InboundGrpcChannel(
    scope: JobScope,
    channel: Channel<T>
): InboundGrpcChannel<T> = InboundChannelStreamObserver(channel, scope).also { scope.launch { it.join() } }
/**
 * Constructs a new [InboundGrpcChannel] via a [InboundChannelStreamObserver]
 * and launches a coroutine that waits for it to complete.
 *
 * @param channel - A <T> channel that forwards messages to the InboundGrpcChannel
 * @receiver Receiver scope is used to run the downstream connection in a coroutine.
 */
fun <T> CoroutineScope.inboundGrpcChannel(channel: Channel<T>): InboundGrpcChannel<T>
    = InboundGrpcChannel(jobScope(), channel)
