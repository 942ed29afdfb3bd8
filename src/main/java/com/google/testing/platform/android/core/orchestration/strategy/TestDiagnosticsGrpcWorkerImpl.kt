/*
 * Implements the diagnostics worker as a gRPC client on localhost at the given port. connect
 * builds the plaintext managed channel once, with its callbacks run as coroutines in the worker
 * scope, then opens a new diagnostics stream. complete ends the stream and then the scope. join
 * waits for the stream, shuts the channel down gracefully and then by force, joins the scope, and
 * clears the channel so a later connect can build a new one.
 */
package com.google.testing.platform.android.core.orchestration.strategy

import com.google.common.flogger.FluentLogger
import com.google.protobuf.Empty
import com.google.testing.platform.lib.coroutines.scope.JobScope
import com.google.testing.platform.lib.grpc.stream.GrpcStreamChannel
import com.google.testing.platform.lib.grpc.stream.StubGrpcStreamChannel
import com.google.testing.platform.proto.api.android.DiagnosticEventProto.DiagnosticEvent
import com.google.testing.platform.proto.api.android.TestOrchestratorGrpc
import com.google.testing.platform.proto.api.android.TestOrchestratorGrpc.TestOrchestratorStub
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TestDiagnosticsGrpcWorkerImpl(
  private val serverPort: Int,
  private val managedChannelBuilderFactory: (String) -> ManagedChannelBuilder<*>,
  private val workerScope: JobScope,
  private val diagnosticsChannelFactory: (CoroutineScope, TestOrchestratorStub) -> GrpcStreamChannel<Empty, DiagnosticEvent>
) :
  TestDiagnosticsGrpcWorker,
  JobScope by workerScope {

  /**
   * Supplies newDiagnosticsChannel as the stream factory, while the primary constructor accepts
   * any other factory.
   */
  constructor(
    serverPort: Int,
    managedChannelBuilderFactory: (String) -> ManagedChannelBuilder<*>,
    workerScope: JobScope,
  ) : this(serverPort, managedChannelBuilderFactory, workerScope, ::newDiagnosticsChannel)

  private companion object {
    private val logger = FluentLogger.forEnclosingClass()

    fun newDiagnosticsChannel(scope: CoroutineScope, stub: TestOrchestratorStub):
                GrpcStreamChannel<Empty, DiagnosticEvent> {
      return StubGrpcStreamChannel(scope) { stub.diagnosticsWorker(it) }
    }
  }

  private var _diagnosticsChannel: GrpcStreamChannel<Empty, DiagnosticEvent>? = null
  private var managedChannel: ManagedChannel? = null

  /**
   * Throws IllegalStateException before connect or once the stream is no longer active, so a
   * finished stream is never returned.
   */
  override val diagnosticsChannel
    get() =
      checkNotNull(_diagnosticsChannel?.takeIf(GrpcStreamChannel<*, *>::isActive),
          lazyMessage = {
            """The ${javaClass.simpleName} is not connected, call connect before
          |accessing the stream channel.""".trimMargin()
          })

  /**
   * Ends the stream before the scope, and the result comes only from the scope.
   */
  override fun complete(): Boolean {
    _diagnosticsChannel?.complete()
    return workerScope.complete()
  }

  override fun connect() {
    // An existing channel is reused, so repeated connect calls open new streams over one
    // connection until join clears it.
    managedChannel = managedChannel ?: managedChannelBuilderFactory("localhost:$serverPort")
      // Channel callbacks are run as coroutines in this worker's scope
      .executor { launch { it.run() } }
      // Keeps the connection alive at all times
      .keepAliveWithoutCalls(true)
      // We only use this for local connections
      .usePlaintext()
      .build()

    val newStub = TestOrchestratorGrpc.newStub(managedChannel!!)
    // Passing this runs the stream's coroutines in the worker scope.
    _diagnosticsChannel = diagnosticsChannelFactory(this, newStub)
  }

  override suspend fun join() {
    logger.atFinest().log("Joining stream channel.")
    _diagnosticsChannel?.join()

    logger.atFinest().log("Shutting Down GRPC ManagedChannel.")
    // Null if never connected, otherwise whether termination happened within 2000 ms.
    val shutdownStatus = managedChannel?.shutdown()?.suspendUntilTermination(2000)

    // Force the shutdown only when the graceful one did not finish in time
    if (shutdownStatus == false) {
      // The non-null assertion holds because a false status means a channel existed.
      managedChannel!!.shutdownNow().run {
        if (!suspendUntilTermination(1000)) {
          logger.atFinest().log(
            "Grpc Channel unable to shutdown forcefully, ensure connection is being closed."
          )
        }
      }
    }
    logger.atFinest().log("GrpcManagedChannel Shutdown Finished.")


    workerScope.join()
    logger.atFinest().log("Worker Joined.")
    // Cleared last so that connect after join builds a fresh channel.
    managedChannel = null
  }
}
