/*
 * Wraps a byte channel so written bytes are compressed as raw deflate data (no zlib header) and
 * read bytes are inflated, with each side using its own 64 KiB staging array. Writes copy at most
 * 64 KiB per buffer into the deflate stream and then flush it, so the peer can decode everything
 * sent so far. Reads inflate into the staging array and copy into the caller's buffer. The two
 * counters track uncompressed bytes.
 */
package com.jetbrains.rd.platform.codeWithMe.protocol

import com.intellij.openapi.diagnostic.Logger
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.Channels
import java.nio.channels.GatheringByteChannel
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import kotlin.math.min

class CompressingByteChannel(private val underlying: ByteChannel, compressionLevel: Int = Deflater.BEST_SPEED) : ByteChannel, GatheringByteChannel {
  private val inflater = Inflater(true)
  private val inflateStream = InflaterInputStream(Channels.newInputStream(underlying), inflater, 65536)
  private val deflater = Deflater(compressionLevel, true)
  /**
   * The final true enables sync flush, so flush() pushes all pending compressed output to the
   * underlying channel.
   */
  private val deflateStream = DeflaterOutputStream(Channels.newOutputStream(underlying), deflater, 65536, true)

  private val readBuffer = ByteArray(65536)
  private val writeBuffer = ByteArray(65536)

  @Suppress("MemberVisibilityCanBePrivate")
  var rawBytesWritten = 0L
  private set
  @Suppress("MemberVisibilityCanBePrivate")
  var rawBytesRead = 0L
  private set

  override fun close() {
    try {
      // Writes the last deflate block before the underlying channel closes; a failure is only
      // logged, so the remaining cleanup still runs.
      deflateStream.finish()
    } catch (e: IOException) {
      logger.debug(e)
    }
    deflater.end()
    underlying.close()
    inflater.end()
  }

  override fun isOpen(): Boolean = underlying.isOpen

  override fun read(dst: ByteBuffer?): Int {
    try {
      dst ?: return 0

      // With 100000 bytes free in dst, at most 65536 inflated bytes are read in one call.
      val toBeRead = min(dst.remaining(), readBuffer.size)
      val read = inflateStream.read(readBuffer, 0, toBeRead)
      // A result of -1 means end of stream, so dst and the counter stay unchanged.
      if (read >= 0) {
        dst.put(readBuffer, 0, read)
        rawBytesRead += read
      }
      return read
    }
    catch (ex: EOFException) {
      // An unexpected end of the compressed stream is reported as end of channel
      logger.debug(ex)
      return -1
    }
  }

  override fun write(srcs: Array<out ByteBuffer>, offset: Int, length: Int): Long {
    var written = 0L
    for (i in offset until offset + length) {
      written += doWrite(srcs[i], false)
      // A source larger than 64 KiB is only partly consumed, so stopping here keeps later buffers
      // from being written ahead of its rest.
      if (srcs[i].hasRemaining())
        break
    }
    // The whole batch is flushed once instead of once per buffer.
    deflateStream.flush()
    return written
  }

  override fun write(srcs: Array<out ByteBuffer>): Long {
    return write(srcs, 0, srcs.size)
  }

  override fun write(src: ByteBuffer?): Int {
    return doWrite(src, true)
  }

  private fun doWrite(src: ByteBuffer?, flush: Boolean): Int {
    src ?: return 0

    // With 100000 bytes remaining, 65536 are written and 34464 stay in src for the caller to
    // resend.
    val toBeWritten = min(src.remaining(), writeBuffer.size)
    src.get(writeBuffer, 0, toBeWritten)
    deflateStream.write(writeBuffer, 0, toBeWritten)
    rawBytesWritten += toBeWritten
    if (flush) {
      deflateStream.flush()
    }
    return toBeWritten
  }

  companion object {
    private val logger = Logger.getInstance(CompressingByteChannel::class.java)
  }
}
