/*
 * Implements OutboundGrpcChannel by delegating all ChannelJob members to a ChannelJob built from a
 * channel and job scope.
 */
package com.google.testing.platform.lib.grpc.stream.outbound

import com.google.testing.platform.lib.coroutines.channel.job.ChannelJob
import com.google.testing.platform.lib.coroutines.scope.JobScope
import kotlinx.coroutines.channels.Channel

internal class DefaultOutboundGrpcChannel<T> private constructor(
  private val delegate: ChannelJob<T>
) : OutboundGrpcChannel<T>, ChannelJob<T> by delegate {

  /**
   * Builds that delegate ChannelJob from the given channel and scope.
   */
  constructor(channel: Channel<T>, delegateJobScope: JobScope) : this(
    ChannelJob(channel, delegateJobScope)
  )
}
