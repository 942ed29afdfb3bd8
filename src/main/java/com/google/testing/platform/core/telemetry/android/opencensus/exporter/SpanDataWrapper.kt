/*
 * Rebuilds OpenCensus SpanData objects from a Java object stream. All the work happens in the
 * companion's readObject, and the class itself holds no state. Each span is read field by field in
 * a fixed order, so the writer must emit the same fields, types and order. Only the name, trace
 * and span ids, the parent id and the start and end times come from the stream. Every other
 * SpanData part is filled with an empty or null value.
 */
package com.google.testing.platform.core.telemetry.android.opencensus.exporter

import io.opencensus.common.Timestamp
import io.opencensus.trace.SpanContext
import io.opencensus.trace.SpanId
import io.opencensus.trace.TraceId
import io.opencensus.trace.TraceOptions
import io.opencensus.trace.Tracestate
import io.opencensus.trace.export.SpanData
import java.io.ObjectInputStream
import java.io.Serializable

class SpanDataWrapper() : Serializable {
  companion object {
    /**
     * Reads a count followed by that many serialized spans and rebuilds them as [SpanData].
     */
    fun readObject(ois: ObjectInputStream): List<SpanData> {
      val spanDataList = ArrayList<SpanData>()
      val count = ois.readInt()
      // A count of zero or below returns an empty list.
      if (count > 0) {
        for (i in 0 until count) {
          // If the next object in the stream is not of the expected type, these casts throw a
          // ClassCastException.
          val spanName = ois.readObject() as String
          val traceId = ois.readObject() as ByteArray
          val spanId = ois.readObject() as ByteArray
          val startEpochSecond = ois.readObject()  as Long
          val startNanoAdjustment = ois.readObject() as Int
          val startTime = Timestamp.create(startEpochSecond, startNanoAdjustment)
          // The parent id and end time may be null. A missing end time becomes Timestamp(0, 0).
          val parentSpanIdBytes = ois.readObject() as ByteArray?
          val endEpochSecond = ois.readObject() as Long?
          val endNanoAdjustment = ois.readObject() as Int?
          val endTime = Timestamp.create(endEpochSecond ?: 0L, endNanoAdjustment ?: 0)
          // The stream carries no trace options or tracestate, so defaults are used.
          val context = SpanContext.create(
            TraceId.fromBytes(traceId),
            SpanId.fromBytes(spanId),
            TraceOptions.DEFAULT,
            Tracestate.builder().build()
          )

          spanDataList.add(
            SpanData.create(
              context,
              parentSpanIdBytes?.let { SpanId.fromBytes(it) },
              /* hasRemoteParent= */ false,
              spanName,
              /* kind= */ null,
              startTime,
              SpanData.Attributes.create(emptyMap(), 0),
              SpanData.TimedEvents.create(emptyList(), 0),
              SpanData.TimedEvents.create(emptyList(), 0),
              SpanData.Links.create(emptyList(), 0),
              /* childSpanCount= */ null,
              /* status= */ null,
              endTime
            )
          )
        }
      }
      return spanDataList
    }
  }
}
