package com.google.testing.platform.lib.coroutines.scope

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope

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
