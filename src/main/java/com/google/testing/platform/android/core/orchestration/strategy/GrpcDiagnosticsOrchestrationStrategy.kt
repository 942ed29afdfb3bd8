/*
 * Forwards diagnostic events from the unbounded diagnosticsEvents channel to a gRPC worker on a
 * given port. start creates and connects the worker once, then launches a forwarding coroutine, a
 * draining coroutine, and a coordinating job. The coordinating job waits for forwarding to end,
 * cancels the drain, then completes the worker. Forwarding ends once diagnosticsEvents is closed.
 */
package com.google.testing.platform.android.core.orchestration.strategy

import com.google.common.flogger.FluentLogger
import com.google.testing.platform.lib.coroutines.scope.JobScope
import com.google.testing.platform.lib.coroutines.scope.completeAndJoin
import com.google.testing.platform.lib.coroutines.scope.jobScope
import com.google.testing.platform.proto.api.android.DiagnosticEventProto
import io.grpc.ManagedChannelBuilder
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class GrpcDiagnosticsOrchestrationStrategy @JvmOverloads constructor(
  private val delegateJob: JobScope,
  private val managedChannelBuilderFactory: (String) -> ManagedChannelBuilder<*>,
  private val testOrchestratorWorkerFactory:
    (Int, (String) -> ManagedChannelBuilder<*>, JobScope) -> TestDiagnosticsGrpcWorker =
    ::TestDiagnosticsWorker,
) : JobScope by delegateJob {

  private lateinit var worker: TestDiagnosticsGrpcWorker
  private var orchestrateJob: Job? = null

  fun start(serverPort: Int): Job {
    // Later calls return the first job and ignore their serverPort.
    if (orchestrateJob != null) return orchestrateJob!!

    if (!this::worker.isInitialized) {
      worker = testOrchestratorWorkerFactory(serverPort, managedChannelBuilderFactory, jobScope())
      worker.connect()
    }

    // Simple propagating events to the grpc worker
    val eventsJob = launch {
      try {
        for (event in diagnosticsEvents) {
          worker.diagnosticsChannel.send(event)
        }
      } finally {
        // Runs even on cancellation, so the worker's channel always sees end of stream.
        worker.diagnosticsChannel.close()
      }
    }
    val eventsControlJob = launch {
      try {
        for (event in worker.diagnosticsChannel) {
          // consume events to ensure the streaming has finished
        }
      } finally {
        // Closing the source when draining stops ends the forwarding loop as well.
        diagnosticsEvents.close()
      }
    }

    // Waits for the events to be propagated, then stops the control job and completes the worker.
    orchestrateJob = launch {
      eventsJob.join()
      eventsControlJob.cancelAndJoin()
      worker.completeAndJoin()
    }

    return orchestrateJob!!
  }

  /**
   * Unlimited capacity means send never suspends; events queue until forwarded.
   */
  val diagnosticsEvents = Channel<DiagnosticEventProto.DiagnosticEvent>(capacity = Channel.UNLIMITED)

  private companion object {
    private val logger = FluentLogger.forEnclosingClass()
  }
}
