/*
 * Tests SpanDataWrapper.readObject against a stream written by hand: an int count, then eight
 * objects per span, namely name, trace id bytes, span id bytes, start seconds, start nanos, parent
 * span id bytes, end seconds and end nanos. The read helper runs the writer on an
 * ObjectOutputStream over a byte buffer and passes those bytes back in through an
 * ObjectInputStream.
 */
package com.google.testing.platform.core.telemetry.android.opencensus.exporter

import io.opencensus.common.Timestamp
import io.opencensus.trace.SpanId
import io.opencensus.trace.TraceId
import io.opencensus.trace.export.SpanData
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SpanDataWrapperTest {

  private fun read(write: ObjectOutputStream.() -> Unit): List<SpanData> {
    val bytes = ByteArrayOutputStream()
    // use closes the stream, which flushes its buffered data into bytes before toByteArray copies
    // them.
    ObjectOutputStream(bytes).use(write)
    return SpanDataWrapper.readObject(ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())))
  }

  @Test
  fun `spans are rebuilt with their names, ids and timestamps`() {
    val traceId = ByteArray(TraceId.SIZE) { 1 }
    val childId = ByteArray(SpanId.SIZE) { 2 }
    val parentId = ByteArray(SpanId.SIZE) { 3 }
    val rootId = ByteArray(SpanId.SIZE) { 4 }

    val spans = read {
      writeInt(2)
      listOf<Any?>("child", traceId, childId, 10L, 20, parentId, 30L, 40).forEach(::writeObject)
      // A root span writes null for its parent id and end time; the test expects a null
      // parentSpanId and an end Timestamp of 0 seconds and 0 nanos.
      listOf<Any?>("root", traceId, rootId, 50L, 60, null, null, null).forEach(::writeObject)
    }

    val (child, root) = spans
    assertEquals("child", child.name)
    assertEquals(TraceId.fromBytes(traceId), child.context.traceId)
    assertEquals(SpanId.fromBytes(childId), child.context.spanId)
    assertEquals(SpanId.fromBytes(parentId), child.parentSpanId)
    assertEquals(Timestamp.create(10, 20), child.startTimestamp)
    assertEquals(Timestamp.create(30, 40), child.endTimestamp)
    assertEquals("root", root.name)
    assertEquals(SpanId.fromBytes(rootId), root.context.spanId)
    assertNull(root.parentSpanId)
    assertEquals(Timestamp.create(50, 60), root.startTimestamp)
    assertEquals(Timestamp.create(0, 0), root.endTimestamp)
  }

  @Test
  fun `a count of zero gives no span`() {
    // With a count of 0 no span record follows, and the result is an empty list.
    assertTrue(read { writeInt(0) }.isEmpty())
  }
}
