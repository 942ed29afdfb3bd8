/*
 * Tests ChannelJob, which binds a Channel to a Job, and JobScope, which is launched into like a
 * scope and completed or cancelled like a job. The cases pin down how both end: closing keeps
 * buffered items readable, ending the job closes the channel, cancelling stops both, a child
 * JobScope holds its parent active, cancellation survives a later complete(), and completeAndJoin
 * waits for finally blocks.
 */
package com.google.testing.platform.lib.coroutines

import com.google.testing.platform.lib.coroutines.channel.job.ChannelJob
import com.google.testing.platform.lib.coroutines.scope.JobScope
import com.google.testing.platform.lib.coroutines.scope.completeAndJoin
import com.google.testing.platform.lib.coroutines.scope.jobScope
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChannelJobAndJobScopeTest {

  private val scope = JobScope(EmptyCoroutineContext)

  @Test
  fun `closing a channel job completes its job`() = runBlocking<Unit> {
    val channelJob = ChannelJob(Channel<Int>(Channel.UNLIMITED), scope.jobScope())
    channelJob.send(1)

    channelJob.close()
    withTimeout(5_000) { channelJob.join() }

    assertTrue(channelJob.isCompleted)
    // The item sent before close is still received after the job has completed, so closing ends
    // sending, not the buffered data.
    assertEquals(1, channelJob.receive())
    assertTrue(channelJob.isClosedForReceive)
  }

  @Test
  fun `the job ending closes the channel`() = runBlocking<Unit> {
    val job = scope.jobScope()
    val channel = Channel<Int>()
    // The ChannelJob itself is not kept; only its tie to job can close the channel here.
    ChannelJob(channel, job)

    job.completeAndJoin()

    assertTrue(channel.isClosedForSend)
  }

  @Test
  fun `cancelling a channel job stops the channel and the job`() {
    val channel = Channel<Int>(Channel.UNLIMITED)
    val channelJob = ChannelJob(channel, scope.jobScope())

    channelJob.cancel()

    assertTrue(channel.isClosedForReceive)
    assertTrue(channelJob.isCancelled)
  }

  @Test
  fun `a child scope keeps its parent active until it is completed`() = runBlocking<Unit> {
    val parent = Job()
    val child = JobScope(parent)

    parent.complete()
    // With a child still active, complete() leaves the parent completing, and a completing job
    // still reports isActive.
    assertTrue(parent.isActive)

    child.complete()
    withTimeout(5_000) { parent.join() }
    assertTrue(parent.isCompleted)
    assertFalse(parent.isCancelled)
  }

  @Test
  fun `a scope that is cancelled stays cancelled when a child's cleanup completes it`() {
    val child = scope.jobScope()
    // Unconfined starts the coroutine at once, so it is already suspended in awaitCancellation
    // when cancel is called.
    child.launch(Dispatchers.Unconfined) {
      try {
        awaitCancellation()
      } finally {
        child.complete()
      }
    }

    child.cancel()

    assertTrue(child.isCancelled)
  }

  @Test
  fun `completeAndJoin waits for the cleanup of the scope's coroutines`() = runBlocking<Unit> {
    val child = scope.jobScope()
    // started makes sure the coroutine is inside its try block before completeAndJoin runs, so its
    // finally block is what the test waits for.
    val started = CompletableDeferred<Unit>()
    var cleanedUp = false
    child.launch {
      try {
        started.complete(Unit)
        awaitCancellation()
      } finally {
        // NonCancellable lets the delay suspend in a cancelled coroutine; a plain delay would
        // throw at once and cleanedUp would stay false.
        withContext(NonCancellable) { delay(100) }
        cleanedUp = true
      }
    }
    started.await()

    withTimeout(5_000) { child.completeAndJoin() }

    assertTrue(cleanedUp)
    assertFalse(child.isActive)
  }
}
