/*
 * Holds one channel's number, peer address, lifetime and a reactive state (starting at FREE), plus
 * an expiration instant that `updateChannelLifetimeFromNow` pushes forward and `isRefreshRequired`
 * checks against the clock. The constructor sets the first expiration, so every instance starts
 * with the default TTL. The text for the log message and for `toString` comes from a companion
 * string table. That table is unpacked once when the class loads, and each slot is decoded on
 * first use and then cached.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn.data

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnMessageUtil
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicReference

/**
 * `equals` and `hashCode` are overridden to use only lifetime, channelNumber and peerAddress. So
 * changes to state or expiration never change an instance's identity in hashed collections.
 */
data class ChannelInfo(val lifetime: LifetimeDefinition, val channelNumber: Char, val peerAddress: InetSocketAddress) {
  /**
   * The `Instant.now()` here is replaced straight away by the init block's call.
   */
  val expiration = AtomicReference<Instant>(Instant.now())
  val state: IProperty<ChannelState> = Property(ChannelState.FREE)

  init {
    // Runs after the property initializers, so `expiration` already exists when it is set.
    updateChannelLifetimeFromNow() // init channel TTL
  }

  /**
   * Works in whole epoch seconds, so the sub-second part is dropped. For example, now = 1000.7 s
   * with the default 600 gives an expiration of 1600. A zero or negative lifetime gives an
   * expiration at or before now.
   */
  fun updateChannelLifetimeFromNow(lifetimeSeconds: Int = defaultChannelLifetimeSeconds) {
    // `toInt` keeps only the low 32 bits of the Long literal.
    val key = 95201480330933L.toInt()
    expiration.set(Instant.ofEpochSecond(Instant.now().epochSecond + lifetimeSeconds))
    val expiresAt = expiration.get()
    // Joins four decoded table strings with the expiry time (local date-time in the system zone),
    // the lifetime in seconds and the expiry in epoch seconds.
    logger.info(decodeString(-764793450 + 31986, -764793450 + 26441, key) + dateFormatter.format(expiresAt) +
                decodeString(-764793450 + 31987, 764793450 - 40117, key) + lifetimeSeconds +
                decodeString(-764793450 + 31992, -764793450 + 40057, key) + expiresAt.epochSecond +
                decodeString(-764793450 + 31993, -764793450 + 34977, key))

  }

  /**
   * A dead lifetime or a TERMINATING state never asks for a refresh. Otherwise, with an expiration
   * of 1600, this returns true from epoch second 1480 onward.
   */
  fun isRefreshRequired(): Boolean {
    if (lifetime.isNotAlive) return false
    if (state.value == ChannelState.TERMINATING) return false
    // keep a 2 minutes reserve before expiration
    return Instant.now().epochSecond >= expiration.get().epochSecond - Duration.ofMinutes(2).toSeconds()
  }

  override fun toString(): String {
    val key = 104374745165451L.toInt()
    // Three decoded strings are placed between the hex channel number, the peer address and the
    // current state name.
    return decodeString(-1550033820 - 53672, -1550033820 - 51718, key) +
           TurnMessageUtil.toHex(channelNumber) +
           decodeString(-1550033820 - 53671, -1550033820 - 37191, key) + peerAddress +
           decodeString(-1550033820 - 53670, 1550033820 + 36123, key) + state.value.name + ""
  }

  /**
   * Uses the same three fields as `equals`, so objects that are equal always have equal hashes.
   */
  override fun hashCode(): Int {
    var result = lifetime.hashCode()
    result = 31 * result + channelNumber.hashCode()
    result = 31 * result + peerAddress.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ChannelInfo) return false

    if (lifetime != other.lifetime) return false
    if (channelNumber != other.channelNumber) return false
    if (peerAddress != other.peerAddress) return false

    return true
  }

  companion object {
    // Per-position masks used when unpacking the string table
    private val CHUNK_MASKS = intArrayOf(30, 49, 43, 60, 82, 99, 113)

    // Substitution table of the string cipher
    private val SUBSTITUTION = intArrayOf(
      218, 41, 205, 11, 7, 130, 112, 133, 15, 229,
      84, 92, 69, 71, 253, 132, 244, 115, 154, 124,
      75, 20, 58, 209, 39, 23, 79, 172, 64, 242,
      199, 246, 116, 177, 63, 21, 173, 78, 33, 185,
      186, 40, 108, 254, 238, 223, 211, 138, 73, 127,
      10, 16, 214, 89, 243, 31, 4, 197, 195, 252,
      147, 107, 169, 220, 19, 143, 151, 25, 245, 230,
      36, 45, 118, 163, 117, 82, 24, 86, 49, 66,
      181, 3, 159, 100, 166, 131, 171, 67, 81, 160,
      170, 28, 98, 249, 240, 22, 37, 179, 44, 188,
      224, 134, 47, 207, 93, 96, 91, 210, 237, 150,
      196, 189, 56, 178, 136, 114, 202, 176, 255, 34,
      142, 250, 77, 72, 232, 5, 18, 88, 146, 51,
      235, 135, 187, 0, 106, 55, 156, 102, 101, 158,
      180, 6, 208, 183, 103, 212, 122, 111, 13, 148,
      2, 32, 231, 8, 221, 57, 83, 191, 219, 184,
      54, 1, 174, 53, 62, 204, 70, 226, 43, 216,
      241, 200, 194, 104, 90, 113, 175, 228, 234, 193,
      95, 30, 68, 153, 27, 141, 248, 74, 110, 144,
      149, 76, 233, 165, 126, 162, 9, 251, 137, 139,
      123, 201, 213, 85, 239, 46, 42, 109, 145, 161,
      26, 52, 217, 157, 155, 128, 97, 14, 192, 80,
      125, 227, 94, 87, 50, 182, 152, 198, 129, 168,
      59, 65, 164, 225, 29, 17, 12, 120, 236, 105,
      119, 206, 190, 140, 167, 222, 60, 121, 215, 203,
      35, 61, 247, 99, 38, 48
    )

    // Strings are stored packed and decoded on first use
    private val packedStrings: Array<String?> = unpackStrings()
    /**
     * A cache indexed by the same slot as `packedStrings`; each slot is filled on its first
     * decode.
     */
    private val decodedStrings = arrayOfNulls<String>(16)

    private val logger: Logger = Logger.getInstance(ChannelInfo::class.java)
    private const val defaultChannelLifetimeSeconds = 600
    /**
     * ISO local date-time has no offset or zone in its output, even though the system zone is
     * applied.
     */
    private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(ZoneId.systemDefault())

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(16)
      // The second segment continues at the slot count returned by the first, so slots are filled
      // in order.
      var count = unpackSegment("r,5&osP#\u001d\u0004\u0010?C", 13, 85, strings, 0)
      count = unpackSegment("L\u001b\u0008m!AX=%\u0011\u0005\u00d9\u00e8vfc\u000e\u00a7=0\u00e8e\u00df\u0010\u009cSlP\u008fwF\u0080\u00e7\u00a0Z\u00b1u\u00a4\u00f6)\u00bc\u0004\u00c3\u009e\u0003\u00f8\u0005\u00ab\u0089\u00891;\u0011S\u0099\u00d3M\u00d8@\u00df>WY\u00bf\u00044D\u00cc(\u00ab\u0001\u001e\u0001k\u00014\u0008.S>\u0022\u008a?\u00fc%\u0004\u0002\u00ea\u00ba\u00c4\u0008\u00a6;\u00bft\u00e5\u00bd\u00f6F", 8, 26, strings, count)
      return strings
    }

    // Each chunk is prefixed by its length; the first length is passed in
    private fun unpackSegment(packed: String, firstLength: Int, key: Int, strings: Array<String?>, start: Int): Int {
      // `index` starts at -1 so that the first `index++` lands on 0. After each chunk, `index`
      // points at the next length character, and the next `index++` skips past it. A length that
      // runs past the end makes `substring` throw.
      var count = start
      var length = firstLength
      var index = -1
      while (true) {
        index++
        val chars = packed.substring(index, index + length).toCharArray()
        for (i in chars.indices) {
          // Each character is XORed with the segment key combined with a mask that repeats every 7
          // positions.
          chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        index += length
        if (index >= packed.length) break
        // The character after a chunk holds the next chunk's length.
        length = packed[index].code
      }
      return count
    }

    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // The slot is kept to 16 bits, but it must fall in 0..15 or the array lookup below throws.
      val slot = (id xor key xor 0x643f) and 0xffff
      decodedStrings[slot]?.let { return it }
      // The `!!` throws if the slot was never filled during unpacking.
      val chars = packedStrings[slot]!!.toCharArray()
      // The first packed character's low byte chooses a shift from the substitution table.
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = seed xor key
      // Even and odd positions use separate running keys, taken from the first and second bytes of
      // `seed xor key` minus the shift, wrapped into 0..255.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 (for example 0x01 becomes 0x20), then XORs it with
          // the character just decoded. Each key therefore depends on the earlier output at the
          // same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The result is cached so later calls return it without decoding again.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
