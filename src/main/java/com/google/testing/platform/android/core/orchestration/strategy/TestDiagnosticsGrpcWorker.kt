package com.google.testing.platform.android.core.orchestration.strategy

import com.google.testing.platform.lib.coroutines.scope.JobScope
import io.grpc.ManagedChannelBuilder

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
