/*
 * Checks GrpcDiagnosticsOrchestrationStrategy against a TestOrchestratorStandIn server: events
 * sent on diagnosticsEvents must arrive in send order, and the job from start must complete
 * normally once that channel is closed. A TestDiagnosticsWorker must refuse diagnosticsChannel
 * before it has connected.
 */
package com.google.testing.platform.android.core.orchestration.strategy

import com.google.testing.platform.lib.coroutines.scope.completeAndJoin
import com.google.testing.platform.lib.coroutines.scope.jobScope
import com.google.testing.platform.proto.api.android.DiagnosticEventProto.DiagnosticEvent
import com.google.testing.platform.stubs.TestOrchestratorStandIn
import io.grpc.ManagedChannelBuilder
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GrpcDiagnosticsOrchestrationStrategyTest {

  @Test
  fun `events reach the service in order and the started job completes`() = runBlocking<Unit> {
    val service = TestOrchestratorStandIn()
    try {
      val strategy =
        GrpcDiagnosticsOrchestrationStrategy(jobScope(), { ManagedChannelBuilder.forTarget(it) })
      val job = strategy.start(service.port)
      // A second start, even with another port, must return the very same job as the first.
      assertSame(job, strategy.start(service.port + 1))

      for (message in listOf("first", "second", "third")) {
        strategy.diagnosticsEvents.send(DiagnosticEvent.newBuilder().setMessage(message).build())
      }
      strategy.diagnosticsEvents.close()
      // The timeout turns a job that never ends into a test failure instead of a hang.
      withTimeout(10_000) { job.join() }

      assertTrue(job.isCompleted)
      assertFalse(job.isCancelled)
      assertEquals(listOf("first", "second", "third"), service.received.map { it.message })
      strategy.completeAndJoin()
    } finally {
      // Runs whether or not an assertion above fails, so the server is shut down in both cases.
      service.shutdown()
    }
  }

  @Test
  fun `the worker's stream fails before connect`() = runBlocking<Unit> {
    val scope = jobScope()
    val worker = TestDiagnosticsWorker(0, { ManagedChannelBuilder.forTarget(it) }, scope)

    // The worker is built but never connected, so reading diagnosticsChannel is expected to throw,
    // with a message naming TestDiagnosticsGrpcWorkerImpl.
    val error = assertThrows<IllegalStateException> { worker.diagnosticsChannel }

    assertTrue(error.message!!.contains("TestDiagnosticsGrpcWorkerImpl is not connected"))
    scope.completeAndJoin()
  }
}
