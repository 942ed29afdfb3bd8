package com.google.testing.platform.lib.coroutines.scope

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.selects.SelectClause0

/**
 * CompletableJob manager, for coroutines.
 *
 * A job is a separate entity from the coroutine context that it uses, because a job is associated
 * with *meta-information* on the calling context.  Put another way, if the job is completed and
 * everything is cancelled, then other coroutines that are executing on the same thread should not
 * be affected.
 *
 * **This scope must be completed or cancelled when finished**.
 */
interface JobScope: CompletableJob, CoroutineScope {

  /** Selects on the join of the job that this scope's coroutines run in. */
  override val onJoin: SelectClause0
    get() = coroutineContext[Job]!!.onJoin

  @Deprecated("Binary compatibility", level = DeprecationLevel.HIDDEN)
  override fun cancel(cause: Throwable?) = true.also { cancel(cause as? CancellationException) }
}

/**
 * The new job's parent is the context's Job, and a waiter is also launched in the parent context
 * until this scope ends.
 */
fun JobScope(parentContext: CoroutineContext): JobScope {
  return JobScopeImpl(parentContext).apply {
    attachAsChild(parentContext)
  }
}

fun JobScope(parentScope: CoroutineScope) =
  JobScope(parentScope.coroutineContext)

/**
 * Completes this job, and waits for suspendable cleanup.
 */
suspend fun CompletableJob.completeAndJoin(): Boolean {
  // The result of complete() is kept before join() suspends until children finish.
  val out = complete()
  join()
  return out
}

/**
 * Creates a JobScope implementation, to manage the job state of this coroutine's
 * CoroutineContext.
 *
 * **This scope must be completed or cancelled when finished**.
 */
fun CoroutineScope.jobScope() =
  JobScope(this)
