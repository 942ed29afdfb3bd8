package com.google.testing.platform.android.core.orchestration.strategy

import com.google.protobuf.Empty
import com.google.testing.platform.lib.coroutines.scope.JobScope
import com.google.testing.platform.lib.grpc.stream.GrpcStreamChannel
import com.google.testing.platform.proto.api.android.DiagnosticEventProto.DiagnosticEvent
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Streams [DiagnosticEvent]s to the TestOrchestrator service over its `DiagnosticsWorker` rpc.
 */
internal interface TestDiagnosticsGrpcWorker : JobScope {
  /** The stream to the service: events sent here go to the service. */
  val diagnosticsChannel: GrpcStreamChannel<Empty, DiagnosticEvent>

  /** Connects to the service and opens [diagnosticsChannel]. */
  fun connect()
}

/**
 * Waits, without blocking the caller's thread, up to [millis] for this channel to terminate.
 *
 * @return true if the channel terminated in time.
 */
internal suspend fun ManagedChannel.suspendUntilTermination(millis: Long): Boolean =
  withContext(Dispatchers.IO) { awaitTermination(millis, TimeUnit.MILLISECONDS) }

/**
 * Builds the worker with the default diagnostics stream factory.
 */
internal fun TestDiagnosticsWorker(
  serverPort: Int,
  managedChannelBuilderFactory: (String) -> ManagedChannelBuilder<*>,
  workerScope: JobScope,
): TestDiagnosticsGrpcWorker =
  TestDiagnosticsGrpcWorkerImpl(
    serverPort = serverPort,
    managedChannelBuilderFactory = managedChannelBuilderFactory,
    workerScope = workerScope,
  )
