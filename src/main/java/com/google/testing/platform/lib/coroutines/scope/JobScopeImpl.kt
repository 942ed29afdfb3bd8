/*
 * Implements JobScope by delegating to a CompletableJob. By default that job is a child of the
 * given context's Job. The factory calls attachAsChild so that a coroutine in the parent context
 * waits on this job. Both completion paths finish or cancel each current child before completing
 * the job itself.
 */
package com.google.testing.platform.lib.coroutines.scope

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Internal implementation of a JobScope.
 */
internal class JobScopeImpl(
  private val context: CoroutineContext,
  private val job: CompletableJob = Job(context[Job])
) : JobScope, CompletableJob by job, CoroutineScope {

  /**
   * The scope's context holds only the job, not the dispatcher or other elements of the given
   * context.
   */
  override val coroutineContext: CoroutineContext = job

  /**
   * Attaches this JobScope to the provided CoroutineContext as a child.
   */
  fun attachAsChild(parent: CoroutineContext) = launch(parent) {
    // This coroutine stays active until this job ends, so the parent context's job cannot finish
    // first.
    this@JobScopeImpl.join()
  }

  override fun complete(): Boolean {
    children.forEach { subjob ->
      when (subjob) {
        is CompletableJob -> subjob.complete()
        else -> subjob.cancel()
      }
    }
    return job.complete()
  }

  override fun completeExceptionally(exception: Throwable): Boolean {
    // Children that are not completable are cancelled with a CancellationException, which keeps
    // the exception as its cause.
    children.forEach { subjob ->
      when (subjob) {
        is CompletableJob -> subjob.completeExceptionally(exception)
        else -> subjob.cancel(
          CancellationException(
            "Parent completed exceptionally with: ${exception.message}",
            exception
          )
        )
      }
    }
    return job.completeExceptionally(exception)
  }
}
