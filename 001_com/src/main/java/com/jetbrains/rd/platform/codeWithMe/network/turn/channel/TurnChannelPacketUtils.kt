/*
 * Builds ChannelData packets in big-endian order and reads their channel number and data back out.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn.channel

import java.nio.ByteBuffer

/** ChannelData messages: a 2-byte channel number, a 2-byte length, then the data. */
object TurnChannelPacketUtils {
  fun formatPacket(channelNumber: Char, data: ByteArray): ByteArray =
    ByteBuffer.allocate(4 + data.size).putChar(channelNumber).putShort(data.size.toShort()).put(data).array()

  /**
   * A packet shorter than four bytes gives channel number zero.
   */
  fun getChannelNumberFromPacket(packet: ByteArray): Char =
    if (packet.size < 4) 0.toChar() else ByteBuffer.wrap(packet).getChar(0)

  fun getDataFromPacket(packet: ByteArray): ByteArray {
    // Reads the length unsigned, so bytes 0x80 0x00 give 32768 rather than a negative number.
    val length = ByteBuffer.wrap(packet).getShort(2).toInt() and 0xffff
    return packet.copyOfRange(4, minOf(packet.size, 4 + length))
  }
}
