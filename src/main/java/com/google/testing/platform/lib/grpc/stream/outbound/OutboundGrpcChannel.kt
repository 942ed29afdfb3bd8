package com.google.testing.platform.lib.grpc.stream.outbound

import com.google.testing.platform.lib.coroutines.channel.job.ChannelJob
import com.google.testing.platform.lib.coroutines.scope.jobScope
import com.google.testing.platform.lib.grpc.stream.inbound.InboundGrpcChannelException
import io.grpc.stub.StreamObserver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * A [ChannelJob] whose elements are written to a gRPC [StreamObserver] of the remote peer.
 */
interface OutboundGrpcChannel<T> : ChannelJob<T>

fun <T> CoroutineScope.outboundGrpcChannel(
  observer: StreamObserver<T>,
  channel: Channel<T>
): OutboundGrpcChannel<T> = OutboundGrpcChannel(
  parentScope = this,
  observer = observer,
  channel = channel
)

fun <T> OutboundGrpcChannel(
  parentScope: CoroutineScope,
  observer: StreamObserver<T>,
  channel: Channel<T>
): OutboundGrpcChannel<T> {
  val delegateJobScope = parentScope.jobScope()
  val channelJob = DefaultOutboundGrpcChannel(
    channel = channel,
    delegateJobScope = delegateJobScope
  )

  // ATOMIC start runs this watcher even if the scope is cancelled first; if its join is cancelled,
  // finally still completes channelJob.
  delegateJobScope.launch(
    start = CoroutineStart.ATOMIC
  ) {
    try {
      channelJob.join()
    } finally {
      channelJob.complete()
    }
  }

  // Running in channelJob's context ties the writer to that job; ATOMIC start ensures the finally
  // block runs even after early cancellation. Unconfined writes each element within its send, so
  // completing the job, which cancels the writer, drops no element that was already sent.
  delegateJobScope.launch(
    context = channelJob + Dispatchers.Unconfined,
    start = CoroutineStart.ATOMIC
  ) {
    var handled = false
    try {
      for (element in channel) {
        observer.onNext(element)
      }
    } catch (thrown: Throwable) {
      handled = channelJob.handleStreamError(observer, thrown)
    } finally {
      // StreamObserver accepts only one of onError or onCompleted, so completion is skipped once
      // onError was sent.
      if (!handled) {
        // The error, if any, was not explicitly handled, so signal completion.
        observer.onCompleted()
      }
    }
  }

  return channelJob
}

/** @return true if the error was handled. */
private fun OutboundGrpcChannel<*>.handleStreamError(
  observer: StreamObserver<*>,
  thrown: Throwable
): Boolean {
  return when (thrown) {
    // Cancellation signals that this channel is being stopped, it is not an error.
    is CancellationException -> {
      // Unwrap the cause so a wrapped downstream error is classified by its own type.
      if (thrown.cause != null) {
        handleStreamError(observer = observer, thrown = thrown.cause!!)
      } else {
        // If a cause exists, cancellation was caused by a downstream error. We don't have to
        // signal anything if the channel was actively canceled.
        if (isActive) {
          complete()
        }

        false
      }
    }

    // If inbound and outbound channels are linked and the inbound channel throws an exception, that
    // exception will be thrown here. There is nothing to message in this case.
    is InboundGrpcChannelException -> {
      if (isActive) {
        complete()
      }

      false
    }

    // An unhandled error occurred in the stream writing code.
    else -> {
      observer.onError(thrown)

      if (isActive) {
        completeExceptionally(thrown)
      }

      true
    }
  }
}
