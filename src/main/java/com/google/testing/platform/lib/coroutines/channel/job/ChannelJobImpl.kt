package com.google.testing.platform.lib.coroutines.channel.job

import com.google.testing.platform.lib.coroutines.scope.JobScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel

/**
 * Implementation of a ChannelJob class, returned by the ChannelJob() factory method.
 */
class ChannelJobImpl<T>(
  private val channel: Channel<T>,
  val job: JobScope
) : ChannelJob<T>, Channel<T> by channel, JobScope by job {

  /**
   * Cancels the underlying job and channel simultaneously.
   */
  override fun cancel(cause: CancellationException?) {
    // The channel is cancelled before the job, so receivers stop even while the job's cancellation
    // is still spreading.
    channel.cancel(cause)
    job.cancel(cause)
  }

  @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
  override fun cancel() = cancel(null as CancellationException?)

  @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
  override fun cancel(cause: Throwable?) = true.also { cancel(cause as? CancellationException) }

  /**
   * Completes the underlying job and closes the channel simultaneously.
   *
   * @return true if closing succeeds (in other words, if the job completes successfully AND the
   * channel closes successfully)
   */
  override fun close(cause: Throwable?): Boolean =
    (if (cause != null) job.completeExceptionally(cause) else job.complete()).let { completedNow ->
      if ((!completedNow && !job.isCompleted) || !channel.close(cause)) {
        // If the job did not complete, and we didn't already complete it, nothing is
        // committed, so fail to close now.

        // If the channel fails to close, nothing is committed, so fail to close now.
        return false
      } else {
        // Reached once the job is complete and the channel closed; this returns false if the job
        // had already completed before this call.
        return completedNow
      }
    }

  /**
   * Both completion paths go through close, so the job and the channel always end together.
   */
  override fun complete(): Boolean = close(null)

  override fun completeExceptionally(exception: Throwable): Boolean = close(exception)
}
