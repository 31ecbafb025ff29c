/*
 * Reports host and JVM memory as six PERFORMANCE metrics: host total, used and percentage used,
 * plus JVM max heap, used heap and heap percentage. Host figures live in memoryProperty, filled
 * synchronously on the first getMetrics call and then refreshed in the background through a
 * merging update queue. On Linux they are parsed from a text file, elsewhere taken from
 * OperatingSystemMXBean. JVM figures come from Runtime on every call. Ids, keys, the file path,
 * regex patterns and log texts come at run time from the companion's decodeString, reading a table
 * its init block fills.
 */
package com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.MergingUpdateQueue.ANY_COMPONENT
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.Metric
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricType.PERFORMANCE
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus.NORMAL
import com.jetbrains.rd.util.reactive.Property
import com.sun.management.OperatingSystemMXBean
import java.io.File
import java.lang.management.ManagementFactory

@Suppress("unused")
internal class MemoryMetricsProvider : MetricProvider {
  /**
   * Resolved once per instance through the companion's decodeString; the Long literal is cut to
   * its low 32 bits by toInt before it is used as the seed.
   */
  override val id: String = decodeString(1297933395, 1297911863, 16231979326930L.toInt())

  companion object {
    // Encoded string table; entries are decoded lazily by decodeString
    private val encodedStrings = arrayOfNulls<String>(28)
    // Cache parallel to encodedStrings: a slot stays null until decodeString first asks for it,
    // then holds the interned result for all later calls.
    private val decodedStrings = arrayOfNulls<String>(28)

    // Must stay above every property that calls decodeString: Kotlin runs companion initializers
    // in source order, so a decodeString call placed before this block would find encodedStrings
    // still empty and fail on the !! in decodeString.
    init {
      val next = unpackStrings(encodedStrings, 0, "\u0003\u00d1&\u00086\u00ba\u00b8L\u00f5\u00ab\u00e1\u00e5D\u00d2S\u009e\u0090\u000e\u00e5\u0088\u00e7vE\u00b8\u00caW'\u00aa\u0095\u00859\u0088", 17, 93)
      // Continues from the index the first call returned, so the two literals together fill one
      // run of slots starting at 0.
      unpackStrings(encodedStrings, next, "\u00aa\u00f0L\u00b7\u00ffK&S\u0089[\u00c9p\u00f5j\u0083\u000e\u00e4\u00ec\u00b5\u00ae\u00c0\u00ff\u009c\u00b9\u00d5\u0012\u000b\u00c1\u00ff\u00bb\u0016\u0013;KT\u001f\u00a0gR\u00aao\u00e4n\u0015IEcfG\u0091\u0085\u00fas\u001b\u00b2by\u0014\u00d9\u00efB\u00c7\u0089J\u00f8\u0088\u00fb\u00fa7};\u0002*>\u00bd\u008a\u00e5=\u0095v\u00cb\u0012\u009f\u00eb\u00daN-\u00e42=A\u009d\u00b3\u00fe\u007f8\u00ff\u0084Y\u000c\u001a\u00f6\u00d1\u00f7\u0009\u0088\u000c\u0086 \u00d7>a\u008a%\u00b6\u00b4U'1\u0008#\u000d\u00ee\u00fc\u0088H\u00d9\u0001B\u000dg\u0091\u00c3i\u00c7/\u00cf\u00a1\u00b4\u0003r\u00a2-\u0009\u00a3\u00fej\u0008\u0002\u0004\u00f6\u00fdI\u000d\u0010\u00dd\u001cy\u00d5\u0088>\u00db\u0002o+F\u0011\u0008\u0085`\u00ae\u00db\u009a~\u00e5\u00b2\u000c\u0004\u001b\u009e\u00a1\u0085\u00934\u00b8C\u0003\u0003\u00cb9\u00ce\u000b\u0010\u00c5]\u00d6xz8z\u00d1\u00e2Q)B`\u009e\u00cf\u00ae\u00f9*73\u001c\u00ac)\u0013\u00f3,\u00df\u009b9%\u0080 \u00da\u00c1OSB\u0004\u00bd!3?x\u00bf\u00b1\u00fdp=6@\u0086\u0009\u00a7\u0006\u001ckO\u00a4M\u00cb\u00c7\u00aaXb>\u008ef#4\u00e2\u00a1\u009f\u00c6\u0002(\u00b8\u008cX\u00ab\u00e1;\u00b1\u00fe\u0006\u0005\u0091\u009a\u00de\u0001\u008f\u0015\u001f\u00bb\u00fd\u009b\u00ed'\u0099<C\u00ab\u00b1\u00ca\u00aeSQ\u00bf\u00f7V\u00c2D\u0097\u0001@\u0001>\u0014*\u00b7[!\u0024!2Y\u00d1\u0001~<U\u00c0\u0008\u0004W\u00a4m]\u0018\u00ab[k\u00a9;\u0092\u00e3\u0098\u00b9\u0007\u005cK\u00ff\u00a9\u001a)\u00e1}\u0095\u00fc&\u001aC\u00b2\u000f\u00c1H!\u00a0R\u00a9\u0093\u000f?\u00d0\u001f\u0001/D\u00d8\u000e,\u00c8\u00ac*\u00e3o\u00f8\u00abYP\u009a\u0089\u00cd\u00b2\u0016@\u00c6!\u00ebRW\u00ce\u00ac\u009f\u00b0B\u0095\u00c16\u00df\u008c5\u00ba\u00fb:\u00b7\u0084\u001b\u00ca\u00c0v@8e~\u0096\u000e`\u0008\u00cd\u00e5R\u00f4hC\u00a0%j\u005c\u0000\u00d9l\u0012\u005c;\u0012(\u00b6,\u00e5\u00f3\u0091\u00e9\u0093:H\u00dcD\u0092oBn\u00eeQ\u001an\u008c\u00e4\u00a2\u00eay\u00ca\u008e^\u00ebP0\u0003\u00e1p\u00bf\u00bfl\u001b\u0088o\u009b\u00b0&\u00c1\u000c", 15, 73)
    }

    val LOG: Logger = Logger.getInstance(MemoryMetricsProvider::class.java)

    // @JvmField exposes these as static fields to Java callers; each value is decoded once, when
    // the companion initializes.
    @JvmField
    val TOTAL_MEMORY_GB: String = decodeString(364322019, 364338371, 8212341810532L.toInt())
    @JvmField
    val USED_MEMORY_GB: String = decodeString(364322018, -364339228, 8212341810532L.toInt())
    @JvmField
    val USED_MEMORY_PERCENTAGE: String = decodeString(364322029, -364336063, 8212341810532L.toInt())

    @JvmField
    val MAX_AVAILABLE_JVM_MEMORY_GB: String = decodeString(364322028, -364321020, 8212341810532L.toInt())
    @JvmField
    val USED_JVM_MEMORY_GB: String = decodeString(364322031, 364339676, 8212341810532L.toInt())
    @JvmField
    val USED_JVM_MEMORY_PERCENTAGE: String = decodeString(364322030, 364334026, 8212341810532L.toInt())

    // Divisor from kilobytes to gigabytes: 1024 * 1024 = 1048576, so 16777216 becomes 16.0.
    private const val gbCoefficientFromKb = 1024L * 1024
    // Divisor from bytes to gigabytes: 1024^3 = 1073741824, so 4294967296 bytes becomes 4.0.
    private const val gbCoefficient = 1024L * 1024 * 1024

    // Compiled once; readMemoryFromLinux matches whole lines against these and reads capture group
    // 1 as a Long.
    private val memTotalRegex = decodeString(364322017, -364323057, 8212341810532L.toInt()).toRegex()
    private val memAvailableRegex = decodeString(364322016, 364316291, 8212341810532L.toInt()).toRegex()

    // Splits the packed literal into length-prefixed chunks and unmasks each one into the table
    private fun unpackStrings(table: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
      var index = start
      var length = firstLength
      // Starts at -1 because the first chunk has no length char in front of it; its length comes
      // from firstLength, and the increment at the loop top skips each later chunk's leading
      // length char.
      var position = -1
      while (true) {
        position++
        val chars = packed.substring(position, position + length).toCharArray()
        var j = 0
        // The do-while assumes each chunk has at least one char; a zero length would touch
        // chars[0] of an empty array and throw.
        do {
          // The seven masks repeat by position, so char 7 reuses the mask of char 0; each is
          // combined with key, so the same packed chars give different text under a different key.
          val mask = when (j % 7) {
            0 -> 79
            1 -> 43
            2 -> 30
            3 -> 79
            4 -> 67
            5 -> 38
            else -> 93
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        }
        while (j < chars.size)
        table[index++] = String(chars).intern()
        // position now points at the next chunk's length char, or at or past the end once the
        // literal is used up, which returns the next free slot.
        position += length
        if (position >= packed.length) return index
        length = packed[position].code
      }
    }

    // Returns the string for a slot, decoding it only on the first request. The slot is index xor
    // seed xor 0x7991 cut to 16 bits and must land inside the 28-entry tables, or the array access
    // throws. salt and seed only shape the keys on that first decode; later calls for the same
    // slot return the cached string whatever salt they pass.
    private fun decodeString(index: Int, salt: Int, seed: Int): String {
      val slot = (index xor seed xor 0x7991) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded char selects a shift; bytes 0 to 254 are listed and
        // 255 falls through to else.
        val shift = when (chars[0].code and 0xff) {
          0 -> 209; 1 -> 45; 2 -> 26; 3 -> 119; 4 -> 123; 5 -> 99; 6 -> 120; 7 -> 253; 8 -> 31; 9 -> 89
          10 -> 240; 11 -> 129; 12 -> 199; 13 -> 110; 14 -> 237; 15 -> 189; 16 -> 91; 17 -> 146; 18 -> 58; 19 -> 175
          20 -> 156; 21 -> 198; 22 -> 88; 23 -> 178; 24 -> 95; 25 -> 179; 26 -> 15; 27 -> 226; 28 -> 48; 29 -> 87
          30 -> 249; 31 -> 205; 32 -> 159; 33 -> 252; 34 -> 9; 35 -> 217; 36 -> 168; 37 -> 197; 38 -> 194; 39 -> 132
          40 -> 151; 41 -> 56; 42 -> 33; 43 -> 250; 44 -> 10; 45 -> 114; 46 -> 93; 47 -> 140; 48 -> 136; 49 -> 83
          50 -> 92; 51 -> 16; 52 -> 76; 53 -> 36; 54 -> 137; 55 -> 228; 56 -> 149; 57 -> 208; 58 -> 195; 59 -> 108
          60 -> 186; 61 -> 65; 62 -> 55; 63 -> 196; 64 -> 180; 65 -> 100; 66 -> 160; 67 -> 127; 68 -> 30; 69 -> 68
          70 -> 242; 71 -> 163; 72 -> 74; 73 -> 128; 74 -> 32; 75 -> 248; 76 -> 41; 77 -> 109; 78 -> 121; 79 -> 79
          80 -> 142; 81 -> 2; 82 -> 233; 83 -> 102; 84 -> 214; 85 -> 117; 86 -> 4; 87 -> 239; 88 -> 1; 89 -> 206
          90 -> 59; 91 -> 14; 92 -> 90; 93 -> 172; 94 -> 201; 95 -> 75; 96 -> 167; 97 -> 225; 98 -> 67; 99 -> 162
          100 -> 177; 101 -> 106; 102 -> 77; 103 -> 154; 104 -> 145; 105 -> 152; 106 -> 224; 107 -> 184; 108 -> 60; 109 -> 112
          110 -> 101; 111 -> 23; 112 -> 118; 113 -> 166; 114 -> 125; 115 -> 173; 116 -> 62; 117 -> 50; 118 -> 216; 119 -> 18
          120 -> 35; 121 -> 8; 122 -> 6; 123 -> 153; 124 -> 202; 125 -> 38; 126 -> 34; 127 -> 158; 128 -> 78; 129 -> 171
          130 -> 37; 131 -> 52; 132 -> 236; 133 -> 72; 134 -> 51; 135 -> 27; 136 -> 192; 137 -> 66; 138 -> 11; 139 -> 86
          140 -> 150; 141 -> 238; 142 -> 218; 143 -> 96; 144 -> 170; 145 -> 126; 146 -> 234; 147 -> 61; 148 -> 212; 149 -> 111
          150 -> 57; 151 -> 54; 152 -> 229; 153 -> 223; 154 -> 107; 155 -> 124; 156 -> 113; 157 -> 245; 158 -> 46; 159 -> 84
          160 -> 103; 161 -> 63; 162 -> 94; 163 -> 53; 164 -> 243; 165 -> 73; 166 -> 143; 167 -> 169; 168 -> 235; 169 -> 21
          170 -> 70; 171 -> 220; 172 -> 43; 173 -> 7; 174 -> 227; 175 -> 134; 176 -> 161; 177 -> 188; 178 -> 148; 179 -> 254
          180 -> 193; 181 -> 13; 182 -> 29; 183 -> 165; 184 -> 47; 185 -> 81; 186 -> 164; 187 -> 98; 188 -> 211; 189 -> 232
          190 -> 155; 191 -> 19; 192 -> 20; 193 -> 115; 194 -> 176; 195 -> 104; 196 -> 28; 197 -> 157; 198 -> 144; 199 -> 244
          200 -> 210; 201 -> 182; 202 -> 241; 203 -> 17; 204 -> 191; 205 -> 130; 206 -> 181; 207 -> 215; 208 -> 219; 209 -> 39
          210 -> 222; 211 -> 255; 212 -> 133; 213 -> 44; 214 -> 200; 215 -> 5; 216 -> 22; 217 -> 97; 218 -> 213; 219 -> 80
          220 -> 71; 221 -> 82; 222 -> 135; 223 -> 247; 224 -> 139; 225 -> 25; 226 -> 187; 227 -> 190; 228 -> 141; 229 -> 207
          230 -> 24; 231 -> 116; 232 -> 0; 233 -> 185; 234 -> 246; 235 -> 221; 236 -> 203; 237 -> 69; 238 -> 231; 239 -> 122
          240 -> 204; 241 -> 40; 242 -> 138; 243 -> 3; 244 -> 42; 245 -> 85; 246 -> 174; 247 -> 105; 248 -> 147; 249 -> 251
          250 -> 131; 251 -> 49; 252 -> 12; 253 -> 230; 254 -> 64
          else -> 183
        }
        val mixed = salt xor seed
        // Even positions start from the low byte of salt xor seed, odd positions from the next
        // byte, each reduced by shift and wrapped into 0..255: a low byte of 16 with shift 200
        // gives -184, then 72.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        // Both keys change as the loop advances, so chars must be processed in order from index 0;
        // a char taken out of order would meet the wrong key.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the char just decoded; for key 3 the
            // rotation gives 96 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The cache write is what lets later calls skip decoding; interning makes equal strings
        // share one instance.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  /**
   * Child of the application disposable, so the update queue below is disposed together with the
   * application.
   */
  private val disposable = Disposer.newDisposable(ApplicationManager.getApplication(),
                                                  decodeString(1297933394, 1297937109, 16231979326930L.toInt()))
  /**
   * Merges requests within 10000 ms, starts active, and runs its updates off the event dispatch
   * thread (last argument false); its lifetime follows disposable.
   */
  private val memoryUpdate = MergingUpdateQueue(javaClass.name, 10000, true, ANY_COMPONENT, disposable, null, false)

  /**
   * Latest host figures in gigabytes; the (0.0, 0.0) start value makes the host percentage read
   * 0.0 until the first refresh.
   */
  private val memoryProperty: Property<MemoryData> = Property(MemoryData(0.0, 0.0))
  /**
   * Set after the first synchronous refresh, so only the first getMetrics call waits on reading
   * memory data.
   */
  private var initialized = false

  /**
   * Builds a fresh map on each call. After the first call, host values reflect a refresh queued by
   * an earlier call, not by this one; JVM values are sampled now.
   */
  override fun getMetrics(): Map<String, Metric> {
    // Long literal cut to its low 32 bits; the same seed serves every decodeString call in this
    // method.
    val seed = 95009330136542L.toInt()
    LOG.trace(decodeString(358612047, 358604602, seed))
    if (!initialized) {
      updateServerMemoryData()
      initialized = true
    }

    // Update.create keys the request by a constant identity, so calls arriving within the merge
    // window collapse into one refresh instead of one each.
    memoryUpdate.queue(Update.create(decodeString(358612046, 358580528, seed)) { updateServerMemoryData() })

    val runtime = Runtime.getRuntime()

    // Guards against a zero or near-zero total: total 16.0 and used 12.0 give 75.0, while the
    // initial total 0.0 gives 0.0.
    val totalMemoryPercentage = if (memoryProperty.value.total > 0.001) 100 * memoryProperty.value.used / memoryProperty.value.total
    else 0.0
    val totalMemoryMetric = memoryMetric(NORMAL, memoryProperty.value.total)
    val usedMemoryMetric = memoryMetric(NORMAL, memoryProperty.value.used)
    // Host percentage status uses thresholds 80.0 and 95.0; the absolute total and used figures
    // are reported as NORMAL.
    val usedMemoryPercentageMetric =
      memoryPercentageMetric(MetricProvider.calculateMetricStatus(totalMemoryPercentage, 80.0, 95.0), totalMemoryPercentage)

    // maxMemory is the heap limit, totalMemory minus freeMemory the heap in use; a 4294967296-byte
    // limit with 1073741824 bytes in use gives 4.0 and 1.0 GB and a percentage of 25.0.
    val maxAvailableJvmMemory = runtime.maxMemory() / gbCoefficient.toDouble()
    val usedJvmMemory = (runtime.totalMemory() - runtime.freeMemory()) / gbCoefficient.toDouble()
    val processMemoryUsedPercentage = 100 * usedJvmMemory / maxAvailableJvmMemory

    val maxAvailableJvmMemoryMetric = memoryMetric(NORMAL, maxAvailableJvmMemory)
    val usedJvmMemoryMetric = memoryMetric(NORMAL, usedJvmMemory)

    // The JVM percentage uses higher thresholds, 95.0 and 99.9, than the host percentage.
    val jvmMemoryPercentageMetric = processMemoryUsedPercentage
      .let { jvmMemoryPercentageMetric(MetricProvider.calculateMetricStatus(it, 95.0, 99.9), it) }

    // Six entries, one per metric computed above; keys are decoded with this method's seed.
    return mapOf(
      decodeString(358612045, 358591965, seed) to totalMemoryMetric,
      decodeString(358612044, -358597236, seed) to usedMemoryMetric,
      decodeString(358612043, -358582792, seed) to usedMemoryPercentageMetric,
      decodeString(358612042, 358590276, seed) to maxAvailableJvmMemoryMetric,
      decodeString(358612041, -358589419, seed) to usedJvmMemoryMetric,
      decodeString(358612040, -358610545, seed) to jvmMemoryPercentageMetric
    )
  }

  /**
   * The non-Linux path always writes a new MemoryData; the Linux path can leave the previous value
   * in place.
   */
  private fun updateServerMemoryData() {
    if (!SystemInfo.isLinux) {
      val osMXBean: OperatingSystemMXBean = ManagementFactory.getPlatformMXBean(
        OperatingSystemMXBean::class.java)
      // Physical memory sizes from com.sun.management are in bytes; used is total minus free, so
      // 32.0 total and 8.0 free give 24.0 used.
      val totalHostMemory = osMXBean.totalPhysicalMemorySize.toDouble() / gbCoefficient
      val freeHostMemory = osMXBean.freePhysicalMemorySize.toDouble() / gbCoefficient
      val usedHostMemory = totalHostMemory - freeHostMemory
      memoryProperty.set(MemoryData(totalHostMemory, usedHostMemory))
    }
    else {
      readMemoryFromLinux()
    }
  }

  /**
   * Reads the file at the decoded path, keeps lines containing either of two decoded markers, and
   * maps each kept line to a value in gigabytes.
   */
  private fun readMemoryFromLinux() {
    val seed = 19840807243096L.toInt()
    try {
      val filteredInfoLines = File(decodeString(-1941637952, -1941640841, seed)).readLines().filter {
        it.contains(decodeString(-1941637949, -1941647511, seed)) || it.contains(decodeString(-1941637950, -1941651477, seed))
      }
      // A kept line containing the first check string goes under that key, every other kept line
      // under the second key; associate keeps the last value for a repeated key. A line the regex
      // does not match as a whole counts as 0.
      val metricValuesInGb = filteredInfoLines.associate {
        if (it.contains(decodeString(-1941637947, 1941640794, seed))) {
          decodeString(-1941637947, 1941640794, seed) to (memTotalRegex.matchEntire(it)?.groups?.get(1)?.value?.toLong() ?: 0L).toDouble() / gbCoefficientFromKb
        }
        else {
          decodeString(-1941637948, -1941652687, seed) to (memAvailableRegex.matchEntire(it)?.groups?.get(1)?.value?.toLong() ?: 0L).toDouble() / gbCoefficientFromKb
        }
      }
      // Both keys must be present; otherwise nothing is written, a warning is logged and the
      // previous MemoryData stays.
      if (metricValuesInGb.size == 2) {
        val totalMemory = metricValuesInGb.getOrDefault(decodeString(-1941637947, 1941640794, seed), 0.0)
        // Used is the first key's value minus the second's, so 16.0 minus 6.0 gives 10.0.
        val usedMemory = metricValuesInGb.getOrDefault(decodeString(-1941637947, 1941640794, seed), 0.0) -
                              metricValuesInGb.getOrDefault(decodeString(-1941637948, -1941652687, seed), 0.0)
        memoryProperty.set(MemoryData(totalMemory, usedMemory))
      }
      else {
        CpuMetricsProvider.LOG.warn(decodeString(-1941637945, 1941656837, seed))
      }
    }
    catch (e: Throwable) {
      // Any Throwable, such as an I/O failure reading the file, is logged with its cause and
      // leaves memoryProperty unchanged.
      CpuMetricsProvider.LOG.warn(decodeString(-1941637946, 1941651398, seed), e)
    }
  }

  /**
   * Holds gigabyte figures; as a data class, equals and hashCode compare total and used.
   */
  data class MemoryData(val total: Double, val used: Double) {
    override fun toString(): String {
      // Uses MemoryData's own companion decodeString, the nearest in scope, not the outer
      // provider's.
      val seed = 30981794118715L.toInt()
      // Joins two decoded labels with total and used in their default Double text form.
      return decodeString(-2099953691, -2099939345, seed) + total + decodeString(-2099953692, 2099949465, seed) + used
    }

    /**
     * Same scheme as the outer companion, but with its own 2-entry tables, masks, shift table and
     * 0x3de slot constant.
     */
    private companion object {
      // Encoded string table; entries are decoded lazily by decodeString
      private val encodedStrings = arrayOfNulls<String>(2)
      private val decodedStrings = arrayOfNulls<String>(2)

      init {
        // A single literal fills the table from slot 0, so this variant takes no start index and
        // returns nothing.
        unpackStrings(encodedStrings, "\u000f\u00bb:D\u008f\u00a3P\u0008\u00c5\u007f\u00f7\u00ace\u00c2\u0004\u00b9\u00a2\u0007:,\u00c9G\u00fdA\u0092", 17, 81)
      }

      // Splits the packed literal into length-prefixed chunks and unmasks each one into the table
      private fun unpackStrings(table: Array<String?>, packed: String, firstLength: Int, key: Int) {
        var index = 0
        var length = firstLength
        var position = -1
        while (true) {
          position++
          val chars = packed.substring(position, position + length).toCharArray()
          var j = 0
          do {
            val mask = when (j % 7) {
              0 -> 88
              1 -> 77
              2 -> 34
              3 -> 71
              4 -> 69
              5 -> 67
              else -> 10
            }
            chars[j] = (chars[j].code xor (key xor mask)).toChar()
            j++
          }
          while (j < chars.size)
          table[index++] = String(chars).intern()
          position += length
          if (position >= packed.length) return
          length = packed[position].code
        }
      }

      private fun decodeString(index: Int, salt: Int, seed: Int): String {
        // The slot must come out as 0 or 1 for the 2-entry tables; any other value throws.
        val slot = (index xor seed xor 0x3de) and 0xffff
        if (decodedStrings[slot] == null) {
          val chars = encodedStrings[slot]!!.toCharArray()
          val shift = when (chars[0].code and 0xff) {
            0 -> 204; 1 -> 28; 2 -> 161; 3 -> 73; 4 -> 10; 5 -> 185; 6 -> 137; 7 -> 88; 8 -> 170; 9 -> 238
            10 -> 253; 11 -> 47; 12 -> 125; 13 -> 60; 14 -> 144; 15 -> 139; 16 -> 1; 17 -> 3; 18 -> 40; 19 -> 59
            20 -> 229; 21 -> 162; 22 -> 71; 23 -> 24; 24 -> 193; 25 -> 178; 26 -> 156; 27 -> 210; 28 -> 199; 29 -> 130
            30 -> 122; 31 -> 120; 32 -> 114; 33 -> 25; 34 -> 74; 35 -> 236; 36 -> 38; 37 -> 217; 38 -> 247; 39 -> 250
            40 -> 0; 41 -> 89; 42 -> 82; 43 -> 198; 44 -> 133; 45 -> 190; 46 -> 205; 47 -> 194; 48 -> 121; 49 -> 181
            50 -> 94; 51 -> 131; 52 -> 163; 53 -> 254; 54 -> 15; 55 -> 56; 56 -> 169; 57 -> 143; 58 -> 107; 59 -> 237
            60 -> 55; 61 -> 119; 62 -> 171; 63 -> 202; 64 -> 43; 65 -> 42; 66 -> 57; 67 -> 212; 68 -> 31; 69 -> 138
            70 -> 172; 71 -> 255; 72 -> 242; 73 -> 220; 74 -> 126; 75 -> 90; 76 -> 6; 77 -> 245; 78 -> 209; 79 -> 110
            80 -> 93; 81 -> 54; 82 -> 18; 83 -> 233; 84 -> 140; 85 -> 91; 86 -> 249; 87 -> 208; 88 -> 227; 89 -> 197
            90 -> 109; 91 -> 14; 92 -> 84; 93 -> 113; 94 -> 154; 95 -> 168; 96 -> 70; 97 -> 165; 98 -> 223; 99 -> 111
            100 -> 157; 101 -> 248; 102 -> 149; 103 -> 214; 104 -> 21; 105 -> 81; 106 -> 179; 107 -> 103; 108 -> 145; 109 -> 152
            110 -> 232; 111 -> 77; 112 -> 63; 113 -> 65; 114 -> 97; 115 -> 101; 116 -> 124; 117 -> 45; 118 -> 87; 119 -> 17
            120 -> 78; 121 -> 155; 122 -> 183; 123 -> 72; 124 -> 158; 125 -> 243; 126 -> 224; 127 -> 115; 128 -> 192; 129 -> 50
            130 -> 76; 131 -> 148; 132 -> 22; 133 -> 159; 134 -> 222; 135 -> 98; 136 -> 135; 137 -> 176; 138 -> 108; 139 -> 129
            140 -> 64; 141 -> 79; 142 -> 235; 143 -> 191; 144 -> 95; 145 -> 234; 146 -> 29; 147 -> 83; 148 -> 44; 149 -> 206
            150 -> 4; 151 -> 7; 152 -> 187; 153 -> 2; 154 -> 203; 155 -> 241; 156 -> 58; 157 -> 216; 158 -> 151; 159 -> 100
            160 -> 30; 161 -> 196; 162 -> 75; 163 -> 228; 164 -> 215; 165 -> 195; 166 -> 46; 167 -> 230; 168 -> 166; 169 -> 35
            170 -> 11; 171 -> 36; 172 -> 104; 173 -> 153; 174 -> 32; 175 -> 20; 176 -> 51; 177 -> 92; 178 -> 127; 179 -> 128
            180 -> 86; 181 -> 252; 182 -> 150; 183 -> 52; 184 -> 218; 185 -> 184; 186 -> 39; 187 -> 41; 188 -> 226; 189 -> 117
            190 -> 23; 191 -> 167; 192 -> 99; 193 -> 118; 194 -> 132; 195 -> 146; 196 -> 177; 197 -> 96; 198 -> 8; 199 -> 12
            200 -> 142; 201 -> 244; 202 -> 136; 203 -> 219; 204 -> 221; 205 -> 225; 206 -> 141; 207 -> 180; 208 -> 62; 209 -> 147
            210 -> 49; 211 -> 34; 212 -> 201; 213 -> 9; 214 -> 134; 215 -> 189; 216 -> 231; 217 -> 240; 218 -> 26; 219 -> 48
            220 -> 112; 221 -> 186; 222 -> 5; 223 -> 116; 224 -> 182; 225 -> 106; 226 -> 246; 227 -> 251; 228 -> 175; 229 -> 123
            230 -> 174; 231 -> 16; 232 -> 164; 233 -> 67; 234 -> 80; 235 -> 105; 236 -> 211; 237 -> 85; 238 -> 160; 239 -> 13
            240 -> 27; 241 -> 61; 242 -> 33; 243 -> 19; 244 -> 37; 245 -> 207; 246 -> 69; 247 -> 53; 248 -> 239; 249 -> 173
            250 -> 68; 251 -> 66; 252 -> 213; 253 -> 200; 254 -> 188
            else -> 102
          }
          val mixed = salt xor seed
          var evenKey = (mixed and 0xff) - shift
          if (evenKey < 0) evenKey += 256
          var oddKey = ((mixed and 0xffff) ushr 8) - shift
          if (oddKey < 0) oddKey += 256
          for (j in chars.indices) {
            if (j % 2 == 0) {
              chars[j] = (chars[j].code xor evenKey).toChar()
              evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
            }
            else {
              chars[j] = (chars[j].code xor oddKey).toChar()
              oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
            }
          }
          decodedStrings[slot] = String(chars).intern()
        }
        return decodedStrings[slot]!!
      }
    }
  }

  /**
   * Plain Metric of type PERFORMANCE, used for the four absolute figures.
   */
  private fun memoryMetric(status: MetricsStatus, value: Double) = Metric(PERFORMANCE, status, value)
  /**
   * Returns an instance of its own anonymous subclass of Metric, so host percentage metrics differ
   * in runtime class from plain ones and from the JVM percentage ones below.
   */
  private fun memoryPercentageMetric(status: MetricsStatus, value: Double) = object : Metric(PERFORMANCE, status, value) {}
  /**
   * Built the same way as memoryPercentageMetric but as a separate anonymous subclass.
   */
  private fun jvmMemoryPercentageMetric(status: MetricsStatus, value: Double) = object : Metric(PERFORMANCE, status, value) {}
}
