/*
 * Tests a pair of compressing channels joined by two pipes, one for each direction. wire counts
 * the bytes that actually cross, so they can be compared with the raw counts each channel keeps.
 */
package com.jetbrains.rd.platform.codeWithMe.protocol

import com.jetbrains.rd.platform.codeWithMe.example.PipeChannel
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.channels.Pipe
import kotlin.concurrent.thread

class CompressingByteChannelTest {
  private val there = Pipe.open()
  private val back = Pipe.open()
  private val wire = PipeChannel(back.source(), there.sink())
  private val sender = CompressingByteChannel(wire)
  private val receiver = CompressingByteChannel(PipeChannel(there.source(), back.sink()))

  private fun readAll(): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteBuffer.allocate(1000)
    // Reads until the receiver returns -1 at end of stream, keeping the filled part of the buffer
    // each time.
    while (receiver.read(buffer.clear()) >= 0) out.write(buffer.array(), 0, buffer.position())
    return out.toByteArray()
  }

  @Test
  fun `gathered writes arrive deflated and whole, with the raw counts on both sides, and close ends the stream`() {
    val text = "compressible ".repeat(5000).toByteArray()
    // Writes on another thread so the reader can drain the pipe while writing is still going on.
    val writer = thread {
      // The gathering write returns the uncompressed total: 13 × 5000 = 65 000 bytes of text, plus
      // 3.
      assertEquals(text.size + 3L, sender.write(arrayOf(ByteBuffer.wrap(text, 0, 1000), ByteBuffer.wrap(text, 1000, text.size - 1000),
                                                        ByteBuffer.wrap(byteArrayOf(1, 2, 3)))))
      sender.close()
    }
    assertArrayEquals(text + byteArrayOf(1, 2, 3), readAll())
    writer.join()
    assertEquals(text.size + 3L, sender.rawBytesWritten)
    assertEquals(text.size + 3L, receiver.rawBytesRead)
    // Under a tenth means under 6 500 bytes on the wire.
    assertTrue(wire.written < text.size / 10, "compressed to ${wire.written}")
  }

  @Test
  fun `an abrupt end of the stream reads as -1 after the data that came`() {
    assertEquals(5, sender.write(ByteBuffer.wrap("hello".toByteArray())))
    // Closing wire without closing the sender still lets the five bytes through before -1.
    wire.close()
    assertArrayEquals("hello".toByteArray(), readAll())
  }
}
