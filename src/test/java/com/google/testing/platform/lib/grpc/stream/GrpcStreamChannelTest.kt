/*
 * Runs the gRPC stream channels against a Netty server on a free localhost port. For each
 * DiagnosticsWorker call the service makes a child scope, an inbound channel fed through its
 * observer, an outbound channel writing to responseObserver and a grpcStreamChannel over both,
 * then records each event and answers it with one Empty. The later cases drive inboundGrpcChannel
 * and outboundGrpcChannel alone with RecordingObserver. tearDown cancels scope, the parent of
 * every call scope, before shutting down the managed channel and then the server.
 */
package com.google.testing.platform.lib.grpc.stream

import com.google.protobuf.Empty
import com.google.testing.platform.lib.coroutines.scope.JobScope
import com.google.testing.platform.lib.coroutines.scope.jobScope
import com.google.testing.platform.lib.grpc.stream.GrpcStreamChannel.Factory.SERVICE
import com.google.testing.platform.lib.grpc.stream.inbound.InboundGrpcChannelException
import com.google.testing.platform.lib.grpc.stream.inbound.inboundGrpcChannel
import com.google.testing.platform.lib.grpc.stream.outbound.outboundGrpcChannel
import com.google.testing.platform.proto.api.android.DiagnosticEventProto.DiagnosticEvent
import com.google.testing.platform.proto.api.android.TestOrchestratorGrpc
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import java.net.InetSocketAddress
import java.util.Collections
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GrpcStreamChannelTest {

  private val scope = JobScope(EmptyCoroutineContext)

  /** Answers each event with an Empty, through the service side of a GrpcStreamChannel. */
  private val service = object : TestOrchestratorGrpc.TestOrchestratorImplBase() {
    // Appended from a coroutine in scope and read by the test, hence the synchronized list.
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())
    // Completed with the service-side channel of the first call, so a test can wait for that side
    // to end.
    val stream = CompletableDeferred<GrpcStreamChannel<DiagnosticEvent, Empty>>()

    override fun diagnosticsWorker(
      responseObserver: StreamObserver<Empty>
    ): StreamObserver<DiagnosticEvent> {
      val callScope = scope.jobScope()
      val inbound = callScope.inboundGrpcChannel(Channel<DiagnosticEvent>(Channel.UNLIMITED))
      val channel = callScope.grpcStreamChannel<DiagnosticEvent, Empty>(
        callScope.outboundGrpcChannel(responseObserver, Channel(Channel.UNLIMITED)),
        inbound,
        SERVICE
      )
      scope.launch {
        // The loop ends once the service-side channel is closed for receive; each event gets
        // exactly one Empty, which pairs each client receive with its send.
        for (event in channel) {
          received += event.message
          channel.send(Empty.getDefaultInstance())
        }
      }
      stream.complete(channel)
      // gRPC hands the client's messages to this observer, which feeds them into inbound.
      return inbound.observer
    }
  }

  private val server =
    NettyServerBuilder.forAddress(InetSocketAddress("localhost", 0)).addService(service).build()
      .start()
  private val managedChannel =
    NettyChannelBuilder.forAddress("localhost", server.port).usePlaintext().build()
  private val stub = TestOrchestratorGrpc.newStub(managedChannel)

  /** Records what an outbound channel writes; its onNext fails when [failure] is set. */
  private class RecordingObserver(val failure: Throwable? = null) : StreamObserver<String> {
    var error: Throwable? = null

    override fun onNext(value: String) {
      // When failure is set, every write throws, which lets a test check that a write failure
      // reaches onError.
      failure?.let { throw it }
    }

    override fun onError(t: Throwable) {
      error = t
    }

    override fun onCompleted() {}
  }

  @AfterEach
  fun tearDown() {
    scope.cancel()
    managedChannel.shutdownNow()
    server.shutdownNow()
  }

  private fun event(message: String) = DiagnosticEvent.newBuilder().setMessage(message).build()

  @Test
  fun `a client stream sends, receives and ends both sides on close`() = runBlocking<Unit> {
    withTimeout(10_000) {
      // The lambda gets the observer for replies and returns the one that requests are written to,
      // here the rpc opened by the stub.
      val client = StubGrpcStreamChannel<Empty, DiagnosticEvent>(this) { stub.diagnosticsWorker(it) }
      client.send(event("one"))
      // Each receive waits for the reply the service sends for the event just before it.
      assertEquals(Empty.getDefaultInstance(), client.receive())
      client.send(event("two"))
      assertEquals(Empty.getDefaultInstance(), client.receive())

      client.close()
      client.join()
      service.stream.await().join()

      assertEquals(listOf("one", "two"), service.received)
      assertTrue(client.isCompleted)
      assertFalse(client.isCancelled)
      assertTrue(client.receiveCatching().isClosed)

      // A local observer stands in for the peer, which could otherwise end the stream first.
      val cancelled = StubGrpcStreamChannel<String, String>(this) { RecordingObserver() }
      cancelled.cancel()
      assertTrue(cancelled.isCancelled)
    }
  }

  @Test
  fun `an unknown host type is refused`() {
    // A host type that is not a known factory value must throw IllegalArgumentException at
    // construction.
    assertThrows<IllegalArgumentException> {
      scope.grpcStreamChannel<String, String>(
        scope.outboundGrpcChannel(RecordingObserver(), Channel()),
        scope.inboundGrpcChannel(Channel()),
        7
      )
    }
  }

  @Test
  fun `onNext after the inbound channel closed throws and fails the inbound channel`() = runBlocking<Unit> {
    val channel = Channel<String>(Channel.UNLIMITED)
    val inbound = scope.inboundGrpcChannel(channel)
    // Closing the backing channel first makes the next onNext hit a closed channel.
    channel.close()

    val error = assertThrows<InboundGrpcChannelException> { inbound.observer.onNext("late") }

    withTimeout(5_000) { inbound.join() }
    assertTrue(inbound.isCancelled)
    // The exception thrown to the caller of onNext is the same object that cancels the inbound
    // job.
    assertSame(error, inbound.getCancellationException().cause)
  }

  @Test
  fun `a remote error reaches the reader as InboundGrpcChannelException`() = runBlocking<Unit> {
    val inbound = scope.inboundGrpcChannel(Channel<String>(Channel.UNLIMITED))

    inbound.observer.onError(IllegalStateException("remote failure"))

    // assertThrows takes a plain lambda, so the suspending receive runs inside a nested
    // runBlocking.
    val error = assertThrows<InboundGrpcChannelException> { runBlocking { inbound.receive() } }
    assertTrue(error.message!!.contains("remote failure"))
  }

  @Test
  fun `a failure while writing reaches the observer's onError`() = runBlocking<Unit> {
    val failure = IllegalStateException("write failed")
    val observer = RecordingObserver(failure)
    val outbound = scope.outboundGrpcChannel(observer, Channel(Channel.UNLIMITED))

    // The failure comes from the observer's onNext, not from send; join waits for the outbound job
    // to finish handling it.
    outbound.send("x")
    withTimeout(5_000) { outbound.join() }

    // The very exception thrown by onNext, not a wrapper, must reach onError.
    assertSame(failure, observer.error)
  }
}
