/*
 * Reports server memory and JVM heap usage as six metrics, each keyed by a string from a built-in
 * string table. getMetrics reads cached figures from memoryProperty. On the first call it
 * refreshes them synchronously. On every call it queues an asynchronous refresh through a merging
 * queue, so the returned server figures can lag by up to one merge window. Server figures come
 * from a per-line text read on Linux and from the platform OperatingSystemMXBean elsewhere. JVM
 * figures come from Runtime on each call. The companion object must finish setting up its string
 * tables before any key, name or regex is resolved.
 */
package com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.Metric
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricType
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.util.reactive.Property
import com.sun.management.OperatingSystemMXBean
import java.io.File
import java.lang.management.ManagementFactory

class MemoryMetricsProvider : MetricProvider {

  override val id: String = decodeString(1632619971, -1632632481, 110696854466867L.toInt())

  /**
   * Child of the application disposable, so the update queue below is disposed with the
   * application.
   */
  private val disposable = Disposer.newDisposable(ApplicationManager.getApplication(),
                                                  decodeString(1632619970, -1632600211, 110696854466867L.toInt()))
  /**
   * Requests are merged over a 10000 ms window, the queue starts active, and the last argument
   * false runs updates off the dispatch thread.
   */
  private val memoryUpdate = MergingUpdateQueue(this::class.java.name, 10000, true, MergingUpdateQueue.ANY_COMPONENT,
                                                disposable, null, false)
  /**
   * Holds server totals in GiB, starting at zero until the first refresh sets them.
   */
  private val memoryProperty = Property(MemoryData(0.0, 0.0))
  /**
   * Lets the first getMetrics call refresh synchronously, so it does not report the initial zeros.
   */
  private var initialized = false;

  override fun getMetrics(): Map<String, Metric> {
    val stringSeed = 106229020633918L.toInt()
    LOG.trace(decodeString(-1594501154, -1594510865, stringSeed))

    if (!initialized) {
      updateServerMemoryData()
      initialized = true
    }
    // Every request uses the same update identity, so repeated calls within the 10000 ms window
    // merge into one refresh.
    memoryUpdate.queue(Update.create(decodeString(-1594501153, -1594505576, stringSeed)) { updateServerMemoryData() })

    val runtime = Runtime.getRuntime()
    // The guard avoids dividing by zero while the total is still 0.0, for example after a failed
    // Linux read. A total of 16.0 with 12.0 used gives 75.0, checked against thresholds 80.0 and
    // 95.0.
    val serverReservedMemory = if (memoryProperty.value.total > 0.001) (100 * memoryProperty.value.used / memoryProperty.value.total) else 0.0
    val serverTotalMemory = memoryMetric(MetricsStatus.NORMAL, memoryProperty.value.total)
    val serverUsedMemory = memoryMetric(MetricsStatus.NORMAL, memoryProperty.value.used)
    val serverReservedMemoryPercentage = memoryPercentageMetric(
      MetricProvider.calculateMetricStatus(serverReservedMemory, 80.0, 95.0),
      serverReservedMemory)


    // Bytes are converted to GiB, so a maxMemory of 4294967296 bytes gives 4.0.
    val maxAvailableJvmMemory = runtime.maxMemory() / gbCoefficient.toDouble()
    val usedJvmMemory = (runtime.totalMemory() - runtime.freeMemory()) / gbCoefficient.toDouble()
    // Used heap is total minus free heap, measured against the max heap. 3.0 of 4.0 GiB gives
    // 75.0, checked against thresholds 95.0 and 99.9.
    val usedJvmMemoryPercentage = 100 * usedJvmMemory / maxAvailableJvmMemory
    val maxAvailableJvmMemoryMetric = memoryMetric(MetricsStatus.NORMAL, maxAvailableJvmMemory)
    val usedJvmMemoryMetric = memoryMetric(MetricsStatus.NORMAL, usedJvmMemory)
    val usedJvmMemoryPercentageMetric = jvmMemoryPercentageMetric(
      MetricProvider.calculateMetricStatus(usedJvmMemoryPercentage, 95.0, 99.9),
      usedJvmMemoryPercentage)

    return mapOf(
      decodeString(-1594501156, 1594494667, stringSeed) to serverTotalMemory,
      decodeString(-1594501155, 1594502574, stringSeed) to serverUsedMemory,
      decodeString(-1594501158, 1594497309, stringSeed) to serverReservedMemoryPercentage,

      decodeString(-1594501157, -1594493886, stringSeed) to maxAvailableJvmMemoryMetric,
      decodeString(-1594501160, 1594497937, stringSeed) to usedJvmMemoryMetric,
      decodeString(-1594501159, -1594516961, stringSeed) to usedJvmMemoryPercentageMetric
    )
  }

  /**
   * Writes a new MemoryData into memoryProperty. It runs synchronously on the first getMetrics
   * call and later on the queue's thread.
   */
  private fun updateServerMemoryData() {
    if (SystemInfo.isLinux) {
      readMemoryFromLinux()
    }
    else {
      val operatingSystemMXBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean::class.java)
      val totalMemory = operatingSystemMXBean.totalPhysicalMemorySize.toDouble() / gbCoefficient
      // Used memory is total physical memory minus free physical memory, both converted from bytes
      // to GiB before subtracting.
      val usedMemory = totalMemory - operatingSystemMXBean.freePhysicalMemorySize.toDouble() / gbCoefficient
      memoryProperty.set(MemoryData(totalMemory, usedMemory))
    }
  }

  /**
   * Reads a text file line by line and keeps only the lines containing either of two markers. Each
   * kept line is parsed into a kB value and converted to GiB. Only a complete pair replaces
   * memoryProperty, so on failure the previous values stay in place.
   */
  private fun readMemoryFromLinux() {
    val stringSeed = 21139267036142L.toInt()
    try {
      val memInfoLines = File(decodeString(561995527, 561995293, stringSeed)).readLines()
        .filter { line ->
          line.contains(decodeString(561995524, -562001253, stringSeed)) ||
          line.contains(decodeString(561995525, 561981796, stringSeed))
        }

      // associate keeps the last line for a repeated key, so duplicate lines do not grow the map
      // past two entries.
      val map = memInfoLines.associate { line ->
        val type: String
        val size: Long
        if (line.contains(decodeString(561995522, -561975464, stringSeed))) {
          type = decodeString(561995522, -561975464, stringSeed)
          // A line that the regex does not match entirely, or whose group is missing, yields 0
          // rather than an exception. 16777216 kB becomes 16.0 GiB.
          size = memTotalRegex.matchEntire(line)?.groups?.get(1)?.value?.toLong() ?: 0L
        }
        else {
          type = decodeString(561995523, -561983961, stringSeed)
          size = memAvailableRegex.matchEntire(line)?.groups?.get(1)?.value?.toLong() ?: 0L
        }
        type to size.toDouble() / gbCoefficientFromKb
      }

      // Two entries exist only if both kinds of line were found. Otherwise memoryProperty stays
      // unchanged and only a warning is logged.
      if (map.size == 2) {
        memoryProperty.set(MemoryData(map.getOrDefault(decodeString(561995522, -561975464, stringSeed), 0.0),
                                      map.getOrDefault(decodeString(561995522, -561975464, stringSeed), 0.0) -
                                      map.getOrDefault(decodeString(561995523, -561983961, stringSeed), 0.0)))
      }
      else {
        CpuMetricsProvider.LOG.warn(decodeString(561995520, 561980675, stringSeed))
      }
    }
    catch (e: Throwable) {
      // Catches every Throwable, including a missing file or a number that toLong cannot parse, so
      // a failed refresh never reaches getMetrics or the queue.
      CpuMetricsProvider.LOG.warn(decodeString(561995521, 561988428, stringSeed), e)
    }
  }

  /**
   * Wraps a GiB value as a PERFORMANCE metric and leaves the unit to the Metric base class.
   */
  private fun memoryMetric(metricsStatus: MetricsStatus, memory: Double): Metric {
    return Metric(MetricType.PERFORMANCE, metricsStatus, memory)
  }

  private fun memoryPercentageMetric(metricsStatus: MetricsStatus, percentage: Double): Metric {
    // An anonymous subclass overrides only the unit, so the value is reported as a percentage
    // rather than in the base unit.
    return object : Metric(MetricType.PERFORMANCE, metricsStatus, percentage) {
      override fun unitOfMeasurement(): String {
        return "percentage"
      }
    }
  }

  private fun jvmMemoryPercentageMetric(metricsStatus: MetricsStatus, percentage: Double): Metric {
    return object : Metric(MetricType.PERFORMANCE, metricsStatus, percentage) {
      override fun unitOfMeasurement(): String {
        return "percentage"
      }
    }
  }

  companion object {
    // Per-entry shift selected by the first char of an encoded string
    private val decodeShifts = intArrayOf(
      223, 85, 235, 188, 66, 156, 155, 30, 9, 251, 158, 116, 88, 13, 186, 193,
      125, 68, 254, 96, 46, 210, 227, 253, 22, 151, 71, 202, 104, 26, 139, 15,
      145, 35, 94, 72, 70, 124, 121, 55, 90, 245, 171, 141, 161, 137, 16, 212,
      129, 84, 127, 12, 228, 77, 110, 102, 182, 105, 201, 237, 173, 5, 19, 166,
      20, 157, 233, 239, 255, 59, 48, 194, 75, 39, 222, 148, 205, 42, 50, 165,
      240, 152, 31, 8, 65, 67, 133, 169, 180, 185, 236, 241, 99, 120, 179, 117,
      34, 130, 52, 200, 21, 172, 126, 144, 199, 73, 153, 192, 89, 247, 81, 218,
      246, 187, 1, 61, 174, 213, 184, 43, 150, 178, 82, 107, 219, 249, 252, 217,
      54, 195, 100, 111, 112, 128, 63, 11, 40, 3, 36, 92, 140, 33, 25, 207,
      211, 191, 23, 56, 53, 79, 108, 132, 10, 183, 198, 122, 6, 149, 250, 113,
      69, 80, 164, 95, 106, 74, 78, 203, 47, 168, 131, 4, 2, 38, 87, 175,
      76, 225, 229, 176, 215, 224, 146, 134, 24, 147, 196, 181, 197, 216, 97, 86,
      138, 58, 248, 206, 208, 162, 49, 231, 109, 177, 93, 190, 160, 204, 7, 18,
      17, 91, 214, 234, 244, 98, 242, 29, 37, 32, 170, 57, 41, 118, 114, 143,
      27, 159, 230, 62, 154, 226, 0, 135, 83, 136, 221, 142, 243, 238, 163, 167,
      189, 45, 220, 101, 60, 44, 123, 14, 28, 232, 51, 209, 64, 103, 119, 115)

    // Encoded string table and the cache of its decoded entries
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache of decoded entries, with the same 28 slots as encodedStrings. It must be declared
     * before any decodeString call in this companion, because initialisation runs in declaration
     * order.
     */
    private val decodedStrings = arrayOfNulls<String>(28)

    /**
     * Used by getMetrics for its trace message.
     */
    val LOG = logger<MemoryMetricsProvider>()

    /**
     * Public metric names, resolved through decodeString when the companion initialises, which
     * happens after the tables above are ready.
     */
    @JvmField
    val TOTAL_MEMORY_GB: String = decodeString(-1551529987, -1551512467, 120054477388555L.toInt())
    @JvmField
    val USED_MEMORY_GB: String = decodeString(-1551529988, 1551522549, 120054477388555L.toInt())
    @JvmField
    val USED_MEMORY_PERCENTAGE: String = decodeString(-1551529997, -1551516368, 120054477388555L.toInt())

    @JvmField
    val MAX_AVAILABLE_JVM_MEMORY_GB: String = decodeString(-1551529998, -1551511770, 120054477388555L.toInt())
    @JvmField
    val USED_JVM_MEMORY_GB: String = decodeString(-1551529999, 1551527498, 120054477388555L.toInt())
    @JvmField
    val USED_JVM_MEMORY_PERCENTAGE: String = decodeString(-1551530000, -1551513150, 120054477388555L.toInt())

    /**
     * 1048576 kB per GiB, for values read from the Linux text lines.
     */
    private const val gbCoefficientFromKb: Long = 1024 * 1024
    /**
     * 1073741824 bytes per GiB, for values from the MXBean and Runtime.
     */
    private const val gbCoefficient: Long = 1024 * 1024 * 1024
    /**
     * The pattern is compiled once. getMetrics and readMemoryFromLinux take its first capturing
     * group as the number.
     */
    private val memTotalRegex = decodeString(-1551529985, 1551514802, 120054477388555L.toInt()).toRegex()
    private val memAvailableRegex = decodeString(-1551529986, -1551527911, 120054477388555L.toInt()).toRegex()

    // Splits the blobs into chunks: the first chunk's length is given, each later one is prefixed by its length char
    private fun unpackStrings(): Array<String?> {
      // The two blobs together must not produce more than 28 chunks, or the write into strings
      // goes out of bounds.
      val strings = arrayOfNulls<String>(28)
      val chunkKeys = intArrayOf(102, 94, 8, 75, 41, 44, 23)
      var count = 0
      for ((blob, firstLength, blobKey) in listOf(Triple("\u0002)\u005c\u00d4\u00b8\u00c2\u0007BW0vWU\u00eap\u00cc\u00ae\u000e\u0082\u00f6QzR\u00daF\u001a\u00e3Y\u00ce:\u00b1\u0011", 17, 28), Triple("h\u00bbU\u0006\u0006\u0085l\u0090\u008eb\u00f1\u008d\u000a\u00a0f\u000eq\u00d5FQd\u00f8}C\u00a7\u000c\u009d\u00d8\u00d5\u00ed\u0016\u00fc3\u00f7\u008dRc\u00bb0\u007fb\u0086\u0015\u00a1S\u00c9n\u00b6>QR\u0097\u0093\u001b\u00b5>\u00d8G7}\u00ea\u008f\u00d2\u0002K[u\u00f5\u00fc\u00d2\u0003/\u00f7cs;rJ\u00bfBv\u0012\u0002\u00bf(\u001c\u00a9V\u00d7q\u00b3U5=W5\u00e0k\u00fb)\u001a\u00d0^r \u00e2\u00d1\u00be\u0081\u009eK\u0090\u00fe\u00e3Mvd>\u00cf\u00f1\u0004G\u0010\u00fb\u0016p\u00d0\u0001,\u000d\u008e\u00df\u00bfx\u0092\u00f5\u0010\u00e0\u0001j\u001cU\u0018\u0009K\u000f6\u00eeS \u00a9c\u00ec\u000dEU\u00f7\u00b0rI\u00bf\u00f9|j<<\u000b\u0008U/\u00f5\u00ea+\u00a0\u00a6s\u000c.\u0092\u009aH\u00dfV\u000a\u001a\u00ca\u0016\u00ea\u00b39\u0007\u00eah!\u0088\u00b2\u00b7\u00ec\u008f\u00e9\u00ffJlI\u00ff\u0022h_\u00aa\u0013\u00dfp\u00c3\u00b5j\u00c63{2\u0080\u0019\u000a\u00af\u001e\u0004\u0013\u000b7\u00d2\u0097\u00ccr\u0022\u0084\u001eVA\u008cW\u00cd&\u00c0\u00fb\u0082\u0086R\u00ed\u001c\u009a\u00cc\u00db\u00e5\u00fe*y\u00ffV\u008b\u00d0\u000a\u0010\u00cc\u009e\u00f0Q4\u0001\u008e\u00adB\u00b43\u00a4\u00f2\u00e1\u00b2\u0006\u00df\u00a3\u0080@\u0098\u00a4\u0015\u00e1\u00e1c\u0008\u00e4\u00ad\u00cdw\u0087\u0083\u00f1\u0015^\u00ddU 6} \u00d9\u00be\u0001=\u00019\u0014j\u00f4\u0012\u0091\u00d7\u00cf9\u009e\u00fe\u00b8C\u00d1\u000a\u0008\u00f9S(\u0096X\u00e3\u0018\u005ck\u00d4w\u0016\u00b13\u00e6\u00ed\u0089\u000e@M\u00bdV\u00e5)<V,+\u001a\u00ac\u00f3\u000f\u001fO\u00bb\u0098\u00dbV\u00d7\u00ea\u00f9-\u001fd\u00d7\u009d\u00dd\u000e\u00e47\u00f4\u000d2s\u00b72\u00fe\u0022\u00b6\u001d\u00b0U\u0016y8G\u00ecDOy\u00b5'\u00d2\u008d\u0003\u00c0\u0091\u00e5635\u00e13\u0081\u00bf\u001b&\u00eb\u00aa\u00fdy*#e\u00eb_l\u00f0\u0091\u0080`|\u0090\u00fa\u0085\u00d9=l\u00bb\u00a0\u0086\u001fQ\u0012\u0099S[\u0081\u00c7\u00e5\u001a\u0007\u000a\u009b\u0002\u00e4\u00b1\u000e<\u000c`\u00c5\u001aw`\u0086\u00e7|)m\u009e\u00e4\u00a8\u00df\u0082\u000a\u00c2K\u0095\u0099\u00f1\u0005\u00c3\u00d9\u00e8(\u0009\u000a3", 15, 16))) {
        var start = 0
        var length = firstLength
        while (true) {
          val chars = blob.substring(start, start + length).toCharArray()
          for (j in chars.indices) {
            // Each char is XORed with the blob key combined with a chunk key chosen by its
            // position within the chunk. With blob key 28, the first three chars use 28 xor 102,
            // 28 xor 94 and 28 xor 8, and the cycle repeats every seven chars.
            chars[j] = (chars[j].code xor (blobKey xor chunkKeys[j % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          start += length
          if (start >= blob.length) break
          // The char just after a chunk gives the next chunk's length. start then skips past that
          // char, so the length char is never decoded into a string.
          length = blob[start].code
          start++
        }
      }
      return strings
    }

    // Decodes a table entry once and caches the result
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // Folds index and seed into a 16-bit slot. Callers must pass pairs whose slot is below 28,
      // the size of both tables.
      val slot = (index xor seed xor 0xfffffce0.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded char selects a shift from decodeShifts, so different
        // entries start from different key offsets.
        val shift = decodeShifts[chars[0].code and 0xff]
        val mixed = key xor seed
        // The even and odd keys come from the low and second bytes of key xor seed, minus the
        // shift and wrapped into 0..255. A byte of 10 with a shift of 30 gives -20, which becomes
        // 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key rotates right by 3 within eight bits, then mixes in the char just decoded.
            // Each later char therefore depends on every earlier decoded char at the same parity,
            // so the entry must be decoded from the start.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The decoded entry is stored, so each slot is decoded only once and later calls return
        // the same interned String.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }

  /**
   * Server memory totals in GiB. used is always derived from total minus a free or available
   * figure.
   */
  data class MemoryData(val total: Double, val used: Double)
}
