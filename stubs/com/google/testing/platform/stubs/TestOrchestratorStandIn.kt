// Stand-in for the TestOrchestrator gRPC service, which runs on the test device and can't be had
// here: it serves the DiagnosticsWorker rpc on localhost and keeps the events that it receives.
package com.google.testing.platform.stubs

import com.google.protobuf.Empty
import com.google.testing.platform.proto.api.android.DiagnosticEventProto.DiagnosticEvent
import com.google.testing.platform.proto.api.android.TestOrchestratorGrpc
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import java.net.InetSocketAddress
import java.util.Collections

/**
 * Serves the TestOrchestrator service on localhost at [port], a free port.
 */
class TestOrchestratorStandIn : TestOrchestratorGrpc.TestOrchestratorImplBase() {
  /** The events received over every DiagnosticsWorker stream, in order. */
  val received: MutableList<DiagnosticEvent> = Collections.synchronizedList(mutableListOf())

  private val server =
    NettyServerBuilder.forAddress(InetSocketAddress("localhost", 0)).addService(this).build().start()

  val port: Int
    get() = server.port

  /** Keeps each event, and completes the response stream once the client completes its own. */
  override fun diagnosticsWorker(responseObserver: StreamObserver<Empty>) =
    object : StreamObserver<DiagnosticEvent> {
      override fun onNext(value: DiagnosticEvent) {
        received += value
      }

      override fun onError(t: Throwable) {}

      override fun onCompleted() = responseObserver.onCompleted()
    }

  fun shutdown() {
    server.shutdown().awaitTermination()
  }
}
