package com.google.testing.platform.lib.coroutines.channel.job

import com.google.testing.platform.lib.coroutines.scope.JobScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel

/**
 * Returns a ChannelJob implementation for the given channel.  The user should ensure proper
 * creation of the job, so that completion and cancellation behaviors are defined as expected.
 */
fun <T> ChannelJob(channel: Channel<T>, job: JobScope): ChannelJob<T> {
  val out = ChannelJobImpl(channel, job)
  // The handler makes the job ending on its own also close or cancel the channel.
  job.completionHandler(out)
  return out
}

/**
 * A [Channel] bound to a [JobScope]: closing the channel completes the job, and the job ending
 * closes or cancels the channel.
 */
interface ChannelJob<T> : Channel<T>, JobScope {

  @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
  override fun cancel() = cancel(null as CancellationException?)

  @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
  override fun cancel(cause: Throwable?) = true.also { cancel(cause as? CancellationException) }
}

/**
 * Attaches a handler to execute on completion of this job.
 */
private fun JobScope.completionHandler(channelJob: ChannelJob<*>) {
  // If the job has already finished, the handler runs at once, so the channel is never left open.
  this.invokeOnCompletion(invokeImmediately = true) { err ->
    when (err) {
      is CancellationException -> channelJob.cancel(err)
      // A null cause means normal completion.
      null ->
        // Report job completes successfully
        channelJob.complete()
      else ->
        // Report that job completes exceptionally
        channelJob.completeExceptionally(err)
    }
  }
}
