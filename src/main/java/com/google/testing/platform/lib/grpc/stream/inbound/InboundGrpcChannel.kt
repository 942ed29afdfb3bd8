package com.google.testing.platform.lib.grpc.stream.inbound

import com.google.testing.platform.lib.coroutines.scope.JobScope
import com.google.testing.platform.lib.coroutines.scope.jobScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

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
