/*
 * Sends each command-line argument as the message of a DiagnosticEvent through
 * GrpcDiagnosticsOrchestrationStrategy to a TestOrchestratorStandIn server on localhost. It then
 * waits for the job that start returned and prints every message the server kept.
 */
package com.google.testing.platform.example

import com.google.testing.platform.android.core.orchestration.strategy.GrpcDiagnosticsOrchestrationStrategy
import com.google.testing.platform.lib.coroutines.scope.completeAndJoin
import com.google.testing.platform.lib.coroutines.scope.jobScope
import com.google.testing.platform.proto.api.android.DiagnosticEventProto.DiagnosticEvent
import com.google.testing.platform.stubs.TestOrchestratorStandIn
import io.grpc.ManagedChannelBuilder
import kotlinx.coroutines.runBlocking

/**
 * Streams one DiagnosticEvent per argument to the TestOrchestrator stand-in, then prints what the
 * stand-in received.
 */
fun main(args: Array<String>) = runBlocking {
  val service = TestOrchestratorStandIn()
  val strategy = GrpcDiagnosticsOrchestrationStrategy(jobScope(), { ManagedChannelBuilder.forTarget(it) })
  val job = strategy.start(service.port)
  for (arg in args) {
    strategy.diagnosticsEvents.send(DiagnosticEvent.newBuilder().setMessage(arg).build())
  }
  // The job from start is joined only after the event channel is closed, the same order the
  // strategy's test follows before it checks that the job has completed.
  strategy.diagnosticsEvents.close()
  job.join()

  if (service.received.isEmpty()) println("No event was received.")
  service.received.forEach { println("Received: ${it.message}") }
  strategy.completeAndJoin()
  service.shutdown()
}
