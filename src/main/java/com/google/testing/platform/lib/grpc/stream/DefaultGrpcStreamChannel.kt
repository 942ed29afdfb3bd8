/*
 * Joins an inbound receive channel, an outbound send channel and a connection-managing job into
 * one stream channel by delegation. Sends go to the outbound channel, receives come from the
 * inbound channel, and job state comes from the connection manager. Cancel and close act only on
 * the connection manager, so the whole stream ends through that job.
 */
package com.google.testing.platform.lib.grpc.stream

import com.google.testing.platform.lib.grpc.stream.inbound.InboundGrpcChannel
import com.google.testing.platform.lib.grpc.stream.outbound.OutboundGrpcChannel
import io.grpc.stub.StreamObserver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * A `default` [GrpcStreamChannel] implementation.
 *
 * @param inboundGrpcChannel A [InboundGrpcChannel] implementation.
 * @param outboundGrpcChannel A [OutboundGrpcChannel] implementation.
 * @param connectionManager A [CompletableJob] that manages the connection.
 */
internal class DefaultGrpcStreamChannel<I, O>(
  private val inboundGrpcChannel: InboundGrpcChannel<I>,
  private val outboundGrpcChannel: OutboundGrpcChannel<in O>,
  private val connectionManager: CompletableJob
) : GrpcStreamChannel<I, O>,
  CompletableJob by connectionManager,
  SendChannel<O> by outboundGrpcChannel,
  ReceiveChannel<I> by inboundGrpcChannel {

  /** The [StreamObserver] of the inbound channel. */
  private val inboundObserver: StreamObserver<I> = inboundGrpcChannel.observer

  override fun iterator(): ChannelIterator<I> = inboundGrpcChannel.iterator()

  /**
   * Reflects only the outbound side, so it can be true while inbound messages still arrive.
   */
  override val isClosedForSend: Boolean get() = outboundGrpcChannel.isClosedForSend

  /** Cancels both directions through the connection manager. */
  override fun cancel(cause: CancellationException?) = connectionManager.cancel(cause)

  @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
  override fun cancel() = cancel(null as CancellationException?)

  /**
   * A cause that is not a CancellationException becomes null through the safe cast, so the job is
   * cancelled without it; the result is always true.
   */
  @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
  override fun cancel(cause: Throwable?) = true.also { cancel(cause as? CancellationException) }

  override suspend fun send(element: O) = outboundGrpcChannel.send(element)

  override fun trySend(element: O) = outboundGrpcChannel.trySend(element)

  /**
   * A non-null cause fails the job, and a null cause completes it normally. The result is whether
   * the job changed state, so a second close returns false.
   */
  override fun close(cause: Throwable?): Boolean =
    cause?.let(connectionManager::completeExceptionally) ?: connectionManager.complete()
}
