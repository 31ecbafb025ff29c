/*
 * Asks for a decision through a confirmation dialog with a checkbox, then records the answer in
 * the accepted future. run first fetches a strings array through a lazily linked call site; a null
 * result disables the ClientIdService paths, so the dialog is shown directly, the future is
 * completed with false and a balloon is shown. Otherwise the dialog runs with the local client id
 * installed, and the answer is applied with the requesting client's id installed, each restored in
 * a finally block. The companion links call sites on first use, caches each result or linkage
 * error in shared cells, and decodes the text it passes to the bundle and logger from packed
 * constants.
 */
package com.intellij.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientIdService
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.rd.ide.model.ModelBootstrap
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * run completes accepted directly on a YES or NO exit code and hands it to
 * AccessNotification.showBalloon otherwise; project and lifetime are used only for that balloon.
 */
internal class StrictAccessNotificationRunnable(private val message: String,
                                                private val userName: String,
                                                private val clientId: ClientId,
                                                private val accepted: CompletableFuture<Boolean?>,
                                                private val project: Project?,
                                                private val lifetime: Lifetime) : Runnable {
  override fun run() {
    // The same key goes to every call site as a Long and, truncated by toInt(), to every
    // decodeString call.
    val key = 85846395671259L
    // The returned array is only checked for null
    val strings = siteStrings(5894293263717719471L, key)
    val companion = ClientId.Companion
    val localId = ClientId.localId
    // cachedService is read only when strings is non-null, and a null here selects the plain
    // dialog branch below. A RuntimeException is passed through siteException cell 3, and the
    // exception that cell returns is thrown instead of the original.
    val localService: ClientIdService? = if (strings == null) null else {
      try {
        companion.cachedService
      } catch (e: RuntimeException) {
        throw siteException(3, e, SITE_KEY, key)
      }
    }
    // Shows the dialog on behalf of the local client, restoring the previous client id afterwards
    val exitCode: Int = if (localService != null) {
      // A failure here goes through cell 4, and that result goes through cell 5, so the thrown
      // exception is the outer site's answer.
      val valid = try {
        localService.isValid(localId)
      } catch (e: RuntimeException) {
        throw siteException(5, siteException(4, e, SITE_KEY, key), SITE_KEY, key)
      }
      // For an invalid local id, value becomes null, so the dialog runs with the client id value
      // cleared. A trace line with the id and a fresh stack trace is written only when trace
      // logging is on.
      val value: String? = if (valid) {
        try {
          localId?.value
        } catch (e: RuntimeException) {
          throw siteException(5, e, SITE_KEY, key)
        }
      } else {
        val clientIdLogger = companion.clientIdLogger
        val traceEnabled = try {
          clientIdLogger.isTraceEnabled
        } catch (e: RuntimeException) {
          throw siteException(6, e, SITE_KEY, key)
        }
        if (traceEnabled) {
          clientIdLogger.trace(decodeString(1410653459, -1410648308, key.toInt()) + localId +
                               decodeString(1410653458, -1410655444, key.toInt()) + Throwable().fillInStackTrace())
        }
        null
      }
      // Captured before the overwrite so the finally block can put it back even when the dialog
      // throws; otherwise the local id would stay installed for whatever runs next.
      val previousValue = localService.clientIdValue
      try {
        localService.clientIdValue = value
        // The title and both button labels come from bundle keys, and the last key is formatted
        // with userName; the false, 1 and 0 arguments are the same in both dialog branches.
        val dialog: ConfirmationWithCheckboxDialog = ConfirmationWithCheckboxDialog(
          message,
          CodeWithMePlatformBundle.message(decodeString(1410653457, -1410643415, key.toInt())),
          arrayOf<String>(CodeWithMePlatformBundle.message(decodeString(1410653456, 1410653371, key.toInt())),
                          CodeWithMePlatformBundle.message(decodeString(1410653471, 1410654413, key.toInt()))),
          CodeWithMePlatformBundle.message(decodeString(1410653470, -1410648359, key.toInt()), userName),
          false,
          1,
          0,
          Messages.getWarningIcon(),
          null
        )
        dialog.show()
        // This exit code becomes exitCode, which is later compared with Messages.YES and
        // Messages.NO.
        dialog.getExitCode()
      } finally {
        localService.clientIdValue = previousValue
      }
    } else {
      // The same dialog, built from its own set of decoded keys and shown without touching any
      // client id.
      val dialog: ConfirmationWithCheckboxDialog = ConfirmationWithCheckboxDialog(
        message,
        CodeWithMePlatformBundle.message(decodeString(1410653463, -1410634594, key.toInt())),
        arrayOf<String>(CodeWithMePlatformBundle.message(decodeString(1410653462, -1410654480, key.toInt())),
                        CodeWithMePlatformBundle.message(decodeString(1410653461, 1410640427, key.toInt()))),
        CodeWithMePlatformBundle.message(decodeString(1410653460, 1410643030, key.toInt()), userName),
        false,
        1,
        0,
        Messages.getWarningIcon(),
        null
      )
      dialog.show()
      dialog.getExitCode()
    }

    // cachedService is read again here instead of reusing localService; a null result selects the
    // branch that answers without switching the client id.
    val service: ClientIdService? = if (strings == null) null else {
      try {
        companion.cachedService
      } catch (e: RuntimeException) {
        throw siteException(8, e, SITE_KEY, key)
      }
    }
    if (service == null) {
      // With no strings array, the dialog answer is ignored. After siteCall on cell 18, the future
      // is completed with false, and the balloon is still shown with that same future.
      if (strings == null) {
        try {
          // IntArray(1) is the only argument and is passed as Any to fit voidSiteType.
          siteCall(18, IntArray(1), 5770122176116409485L, key)
        } catch (e: RuntimeException) {
          throw siteException(19, e, SITE_KEY, key)
        }
        try {
          accepted.complete(false)
        } catch (e: RuntimeException) {
          throw siteException(20, e, SITE_KEY, key)
        }
        try {
          AccessNotification.showBalloon(message, clientId, accepted, project, lifetime)
        } catch (e: RuntimeException) {
          throw siteException(20, e, SITE_KEY, key)
        }
        return
      }
      // Here the service is missing but strings is present, so the exit code is applied without
      // changing the client id. For example, an exitCode equal to Messages.YES completes accepted
      // with true, and any code other than YES or NO goes to the balloon.
      when (exitCode) {
        Messages.YES -> try {
          accepted.complete(true)
        } catch (e: RuntimeException) {
          throw siteException(17, e, SITE_KEY, key)
        }
        Messages.NO -> try {
          accepted.complete(false)
        } catch (e: RuntimeException) {
          throw siteException(20, e, SITE_KEY, key)
        }
        else -> try {
          AccessNotification.showBalloon(message, clientId, accepted, project, lifetime)
        } catch (e: RuntimeException) {
          throw siteException(20, e, SITE_KEY, key)
        }
      }
      return
    }

    // Handles the answer on behalf of the requesting client
    val valid = try {
      // From here on, the answer is handled with the requesting clientId installed when the
      // service accepts it as valid. Failures are wrapped through cell 9 and then cell 10.
      service.isValid(clientId)
    } catch (e: RuntimeException) {
      throw siteException(10, siteException(9, e, SITE_KEY, key), SITE_KEY, key)
    }
    // An invalid requesting id yields null plus an optional trace line, the same as the local-id
    // branch but with cells 10 and 11.
    val value: String? = if (valid) {
      try {
        clientId?.value
      } catch (e: RuntimeException) {
        throw siteException(10, e, SITE_KEY, key)
      }
    } else {
      val clientIdLogger = companion.clientIdLogger
      val traceEnabled = try {
        clientIdLogger.isTraceEnabled
      } catch (e: RuntimeException) {
        throw siteException(11, e, SITE_KEY, key)
      }
      if (traceEnabled) {
        clientIdLogger.trace(decodeString(1410653469, 1410643247, key.toInt()) + clientId +
                             decodeString(1410653468, -1410661097, key.toInt()) + Throwable().fillInStackTrace())
      }
      null
    }
    // Saved before the swap and restored in the finally block, so the service's value after run is
    // the one it had before, even if a completion throws.
    val previousValue = service.clientIdValue
    try {
      service.clientIdValue = value
      // Completion runs while clientIdValue holds the requesting client's value, so dependents
      // that CompletableFuture runs synchronously inside complete() execute with that value in
      // place.
      when (exitCode) {
        Messages.YES -> try {
          accepted.complete(true)
        } catch (e: RuntimeException) {
          throw siteException(13, e, SITE_KEY, key)
        }
        Messages.NO -> try {
          accepted.complete(false)
        } catch (e: RuntimeException) {
          throw siteException(15, e, SITE_KEY, key)
        }
        else -> try {
          AccessNotification.showBalloon(message, clientId, accepted, project, lifetime)
        } catch (e: RuntimeException) {
          throw siteException(15, e, SITE_KEY, key)
        }
      }
    } finally {
      service.clientIdValue = previousValue
    }
  }

  /**
   * Holds the result of linking one cell: either a value or the LinkageError raised while linking.
   * get() rethrows the stored error on every call, so a failed link fails the same way each time
   * and is never retried.
   */
  private class Linkage(val value: Any?, val error: LinkageError?) {
    fun get(): Any? {
      if (error != null) throw error
      return value
    }

    companion object {
      /**
       * compareAndSet stores only while the cell is still null. When two threads link the same
       * cell at once, the first stored Linkage wins and both return it, and the other value is
       * dropped.
       */
      fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
        cells.compareAndSet(cell, null, Linkage(value, error))
        return cells.get(cell)!!
      }

      /**
       * Runs a bootstrap handle with arguments laid out as lookup, name and type. arguments[2]
       * must be the expected MethodType, because the linked target's type is compared with it
       * using equals.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) throw ClassCastException()
          if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
          return made
        } catch (exception: Error) {
          throw exception
        } catch (exception: Throwable) {
          throw BootstrapMethodError(exception)
        }
      }

      /**
       * A LinkageError cause is returned as it is. Otherwise the checks run in order and the last
       * matching one wins, with IncompatibleClassChangeError for any other type. For example, a
       * NoSuchMethodException becomes a NoSuchMethodError with the same message.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        val cause = thrown.cause
        if (cause is LinkageError) return cause
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
        if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
        if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
        // The new error's cause is the original cause when there is one, and the reflective
        // exception itself otherwise.
        error.initCause(thrown.cause ?: thrown)
        return error
      }

      /**
       * Cell 0 holds the strings site, cell 1 the bootstrap handle, and the rest are indexed by
       * the numbers passed to siteException and siteCall. A cell keeps the site type it was first
       * linked with, so each number must always be used with the same helper; run reuses 5, 10, 15
       * and 20 only through siteException.
       */
      val cells: AtomicReferenceArray<Linkage?> = AtomicReferenceArray<Linkage?>(21)
    }
  }

  companion object {
    /**
     * Passed as the site key to every siteException call in run, together with the per-call key.
     */
    private const val SITE_KEY = 5891830221962978561L

    /**
     * Filled once at class initialization. The first unpackStrings call starts at slot 0 and
     * returns the next free slot, and the second call continues from there with its own first
     * chunk length and XOR key.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(12).also { strings ->
      val unpacked = unpackStrings(strings, 0, "\u0099\u008d\u00b1\u00acV\u00ab\u0018\u00e2\u00ef\u00c3\u0097\u00b7\u0022\u0005\u00c4\u000d\u00fe\u00e8\u009a\u00dfAmE\u0009 \u00edlQ\u00e4MZD\u009d\u0024o\u00a8\u00fb3\u001ceA\u00cf\u008eY\u0010b\u0091G\u0010\u00b7\u0081\u00bdk\u00cduC\u008c\u0002J\u0084\u0086\u009dW#s\u001a'\u001b[D\u0008.\u00a1\u0004}\u0013\u00a4@\u00cb\u008b2*<]}\u0089\u00c5\u00ea|\u0097\u0084\u00d0\u00cf\u009a\u00b5\u001c\u008a(76\u00bbZv\u0015\u00e1\u00aa\u0096\u00c5\u00b0\u008f.SR\u00d7\u009bag\u009e\u005c\u00b6'\u00a6Z\u0013", 38, 57)
      unpackStrings(strings, unpacked, "O\u00fat/\u0022\u00b7.\u001dJ`\u009d\u00f0\u00efL\u0098\u0013\u00d8\u0018\u009ea\u000f\u00fa\u00f6h}'\u00b4\u00ed\u000c\u00ae\u001e\u00b0\u0011\u001c\u0091`\u0085\u00cd\u009e\u00b6\u00870&*\u001d@9\u00ef\u009e\u00a8\u00c3~`\u0022D\u0013\u00fce\u00b5MxkJ\u00f8X\u00f5(\u00b1N\u00d9\u00a2\u00d5\u00b4\u00fb\u00fc.\u00b4\u009e=B\u0006\u001c-\u00f8A>\u000f\u0081/\u0024i!\u00f5 r\u00d8\u00b3\u0084\u000b5\u008c\u00fa\u00d2\u0017\u00d0\u00e2\u000dBX\u0086\u001b\u000bh\u0085,\u0097\u00c3<l\u000b(\u00b9\u0001\u00fb\u00fc\u0082\u0000-\u00a5H\u00e8JP\u00c5\u00af`\u00f2\u00c7\u001c\u0006\u00af!A\u00fe3Y\u00bf\u0083x]\u0018N\u00b3vS\u00deP\u008d\u0016\u0022\u00f7s\u001cEt\u0091\u00ce\u0011VfW\u00bcF\u00c5\u00a2S\u00db\u00a9\u00af\u00c9\u00a9kP\u00f7\u00c1\u0018\u001b\u00a5\u00bfb\u00e0{\u00bfE\u00ec\u00a1\u0007'\u007f\u0081=:\u0014\u00a45U\u0088\u00a5ER", 17, 119)
    }
    /**
     * Decoded text per slot, filled lazily by decodeString; it has the same size as
     * encodedStrings, so slot numbers are shared between the two arrays.
     */
    private val decodedCache = arrayOfNulls<String>(12)

    // Splits a packed string into length-prefixed chunks and XORs each chunk with the given key
    private fun unpackStrings(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
      var count = start
      var chunkLength = firstLength
      // offset starts at -1 so the increment at the top of the loop lands on 0 for the first chunk
      // and, on later rounds, steps past the length character. For example, with firstLength 3 and
      // a length character of code 2 at index 3, the first chunk covers indices 0 to 2 and the
      // second covers 4 to 5.
      var offset = -1
      while (true) {
        offset++
        val chars = packed.substring(offset, offset + chunkLength).toCharArray()
        var pos = 0
        do {
          // The mask depends on the position within the chunk and repeats every 7 characters, so
          // position 7 reuses position 0's mask. Every chunk must be at least one character long,
          // because the loop body runs before the size check.
          val mask = when (pos % 7) {
            0 -> 122
            1 -> 122
            2 -> 93
            3 -> 100
            4 -> 74
            5 -> 99
            else -> 63
          }
          // Only the low 16 bits survive toChar(), so key bits above bit 15 have no effect on the
          // result.
          chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
          pos++
        } while (pos < chars.size)
        target[count++] = String(chars).intern()
        offset += chunkLength
        // Stops once the chunk reaches the end of packed and returns the index after the last
        // written slot; otherwise the next character is read as the next chunk's length.
        if (offset >= packed.length) return count
        chunkLength = packed[offset].code
      }
    }

    /**
     * Looks up the static bootstrap method on ModelBootstrap with the (Lookup, String, MethodType)
     * to CallSite shape once and caches it in cell 1. A lookup failure is converted by failure and
     * cached, so every later call rethrows it.
     */
    private fun bootstrapHandle(): MethodHandle {
      var linked: Linkage? = Linkage.cells.get(1)
      if (linked == null) {
        linked = try {
          Linkage.keep(1, MethodHandles.lookup().findStatic(ModelBootstrap::class.java, "bootstrap", bootstrapType()), null)
        } catch (error: ReflectiveOperationException) {
          Linkage.keep(1, null, Linkage.failure(error))
        } catch (error: LinkageError) {
          Linkage.keep(1, null, error)
        }
      }
      return linked.get() as MethodHandle
    }

    private fun bootstrapType(): MethodType {
      return MethodType.methodType(
        CallSite::class.java,
        MethodHandles.Lookup::class.java,
        String::class.java,
        MethodType::class.java
      )
    }

    /**
     * Links cell 0 on first use with an empty name and a (long, long) to String[] type, then calls
     * the target with both longs. The LinkageError catch also caches errors rethrown from
     * bootstrapHandle or raised by site.
     */
    private fun siteStrings(stringsKey: Long, key: Long): Array<String?>? {
      var linked: Linkage? = Linkage.cells.get(0)
      if (linked == null) {
        linked = try {
          Linkage.keep(0, Linkage.site(
            bootstrap = bootstrapHandle(),
            arguments = *arrayOf<Any>(MethodHandles.lookup(), "", stringsSiteType())), null)
        } catch (error: LinkageError) {
          Linkage.keep(0, null, error)
        }
      }
      @Suppress("UNCHECKED_CAST")
      return (linked.get() as CallSite).target.invokeExact(stringsKey, key) as Array<String?>?
    }

    private fun stringsSiteType(): MethodType {
      return MethodType.methodType(
        Array<String>::class.java,
        Long::class.javaPrimitiveType,
        Long::class.javaPrimitiveType
      )
    }

    // Passes a caught exception through its linked call site and returns the exception to throw
    private fun siteException(cell: Int, thrown: Any?, siteKey: Long, key: Long): RuntimeException {
      // Uses the same lazy link-and-cache as siteStrings, keyed by the caller's cell number. The
      // caught exception is passed as Any with both keys, and the RuntimeException the target
      // returns is what run throws.
      var linked: Linkage? = Linkage.cells.get(cell)
      if (linked == null) {
        linked = try {
          Linkage.keep(cell, Linkage.site(
            bootstrap = bootstrapHandle(),
            arguments = *arrayOf<Any>(MethodHandles.lookup(), "", exceptionSiteType())), null)
        } catch (error: LinkageError) {
          Linkage.keep(cell, null, error)
        }
      }
      return (linked.get() as CallSite).target.invokeExact(thrown, siteKey, key) as RuntimeException
    }

    private fun exceptionSiteType(): MethodType {
      return MethodType.methodType(
        RuntimeException::class.java,
        Any::class.java,
        Long::class.javaPrimitiveType,
        Long::class.javaPrimitiveType
      )
    }

    /**
     * Like siteException, but the site is linked with voidSiteType and returns nothing.
     */
    private fun siteCall(cell: Int, argument: Any?, siteKey: Long, key: Long) {
      var linked: Linkage? = Linkage.cells.get(cell)
      if (linked == null) {
        linked = try {
          Linkage.keep(cell, Linkage.site(
            bootstrap = bootstrapHandle(),
            arguments = *arrayOf<Any>(MethodHandles.lookup(), "", voidSiteType())), null)
        } catch (error: LinkageError) {
          Linkage.keep(cell, null, error)
        }
      }
      (linked.get() as CallSite).target.invokeExact(argument, siteKey, key)
    }

    private fun voidSiteType(): MethodType {
      return MethodType.methodType(
        Void.TYPE,
        Any::class.java,
        Long::class.javaPrimitiveType,
        Long::class.javaPrimitiveType
      )
    }

    /**
     * Maps id and key to a slot, decodes that slot's packed text on first use, and returns the
     * cached interned string on later calls. The slot must be below 12, or the array access
     * throws.
     */
    private fun decodeString(id: Int, salt: Int, key: Int): String {
      // Masking with 65535 keeps the low 16 bits, so the slot is never negative even when the
      // constant or key is.
      val slot = (id xor key xor -28724) and 65535
      if (decodedCache[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded character selects a value from this fixed 256-entry
        // table, and that value offsets both running keys.
        val tableValue = when (chars[0].code and 255) {
          0 -> 180
          1 -> 244
          2 -> 86
          3 -> 202
          4 -> 174
          5 -> 34
          6 -> 161
          7 -> 111
          8 -> 142
          9 -> 39
          10 -> 8
          11 -> 154
          12 -> 48
          13 -> 24
          14 -> 61
          15 -> 193
          16 -> 191
          17 -> 162
          18 -> 183
          19 -> 2
          20 -> 136
          21 -> 235
          22 -> 150
          23 -> 185
          24 -> 133
          25 -> 6
          26 -> 236
          27 -> 91
          28 -> 46
          29 -> 255
          30 -> 107
          31 -> 41
          32 -> 13
          33 -> 33
          34 -> 246
          35 -> 129
          36 -> 178
          37 -> 189
          38 -> 214
          39 -> 159
          40 -> 208
          41 -> 124
          42 -> 62
          43 -> 223
          44 -> 25
          45 -> 216
          46 -> 88
          47 -> 199
          48 -> 219
          49 -> 108
          50 -> 158
          51 -> 22
          52 -> 131
          53 -> 113
          54 -> 71
          55 -> 94
          56 -> 123
          57 -> 175
          58 -> 203
          59 -> 218
          60 -> 83
          61 -> 168
          62 -> 201
          63 -> 36
          64 -> 10
          65 -> 0
          66 -> 204
          67 -> 254
          68 -> 67
          69 -> 26
          70 -> 66
          71 -> 237
          72 -> 167
          73 -> 144
          74 -> 194
          75 -> 20
          76 -> 141
          77 -> 152
          78 -> 248
          79 -> 197
          80 -> 188
          81 -> 14
          82 -> 109
          83 -> 101
          84 -> 21
          85 -> 77
          86 -> 103
          87 -> 172
          88 -> 75
          89 -> 169
          90 -> 206
          91 -> 226
          92 -> 30
          93 -> 38
          94 -> 156
          95 -> 1
          96 -> 60
          97 -> 234
          98 -> 138
          99 -> 19
          100 -> 79
          101 -> 243
          102 -> 224
          103 -> 170
          104 -> 87
          105 -> 90
          106 -> 225
          107 -> 147
          108 -> 195
          109 -> 187
          110 -> 110
          111 -> 210
          112 -> 32
          113 -> 231
          114 -> 221
          115 -> 37
          116 -> 11
          117 -> 18
          118 -> 78
          119 -> 145
          120 -> 82
          121 -> 120
          122 -> 74
          123 -> 81
          124 -> 238
          125 -> 122
          126 -> 126
          127 -> 173
          128 -> 212
          129 -> 253
          130 -> 229
          131 -> 31
          132 -> 49
          133 -> 7
          134 -> 5
          135 -> 114
          136 -> 137
          137 -> 55
          138 -> 93
          139 -> 211
          140 -> 186
          141 -> 125
          142 -> 89
          143 -> 102
          144 -> 230
          145 -> 35
          146 -> 241
          147 -> 68
          148 -> 149
          149 -> 240
          150 -> 181
          151 -> 50
          152 -> 116
          153 -> 96
          154 -> 242
          155 -> 157
          156 -> 153
          157 -> 104
          158 -> 166
          159 -> 135
          160 -> 100
          161 -> 4
          162 -> 250
          163 -> 128
          164 -> 52
          165 -> 28
          166 -> 222
          167 -> 69
          168 -> 17
          169 -> 190
          170 -> 106
          171 -> 97
          172 -> 228
          173 -> 140
          174 -> 98
          175 -> 112
          176 -> 56
          177 -> 12
          178 -> 16
          179 -> 57
          180 -> 119
          181 -> 220
          182 -> 143
          183 -> 148
          184 -> 130
          185 -> 84
          186 -> 9
          187 -> 64
          188 -> 215
          189 -> 29
          190 -> 171
          191 -> 163
          192 -> 213
          193 -> 182
          194 -> 121
          195 -> 247
          196 -> 54
          197 -> 80
          198 -> 184
          199 -> 73
          200 -> 51
          201 -> 227
          202 -> 58
          203 -> 42
          204 -> 76
          205 -> 99
          206 -> 127
          207 -> 232
          208 -> 205
          209 -> 53
          210 -> 160
          211 -> 252
          212 -> 3
          213 -> 15
          214 -> 196
          215 -> 198
          216 -> 117
          217 -> 44
          218 -> 151
          219 -> 105
          220 -> 200
          221 -> 233
          222 -> 192
          223 -> 251
          224 -> 207
          225 -> 165
          226 -> 139
          227 -> 176
          228 -> 177
          229 -> 63
          230 -> 27
          231 -> 164
          232 -> 47
          233 -> 118
          234 -> 59
          235 -> 249
          236 -> 85
          237 -> 65
          238 -> 45
          239 -> 239
          240 -> 70
          241 -> 43
          242 -> 209
          243 -> 132
          244 -> 134
          245 -> 155
          246 -> 146
          247 -> 92
          248 -> 72
          249 -> 95
          250 -> 115
          251 -> 40
          252 -> 23
          253 -> 179
          254 -> 217
          else -> 245
        }
        // These infix operators group left to right, so this is (salt xor key) and 65535. Its low
        // byte seeds evenKey and its high byte seeds oddKey.
        val mixed = salt xor key and 65535
        // The subtraction wraps into 0..255. For example, a low byte of 0x34 with table value 64
        // gives 52 - 64 = -12, so evenKey starts at 244.
        var evenKey = ((mixed and 255) - tableValue)
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed ushr 8) - tableValue)
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate keys, so the two interleaved halves decode
        // independently. The first character is decoded too, even though its encoded form chose
        // the table value.
        for (pos in chars.indices) {
          val ch = chars[pos]
          if (pos % 2 == 0) {
            chars[pos] = (ch.code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then XORed with the just-decoded
            // character, so each key depends on all earlier characters in its half. For example,
            // 244 rotates to 158 before the XOR.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[pos].code) and 255
          } else {
            chars[pos] = (ch.code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[pos].code) and 255
          }
        }
        // Only the decoded form is cached; encodedStrings[slot] keeps its packed text, because
        // toCharArray() made a copy.
        decodedCache[slot] = String(chars).intern()
      }
      return decodedCache[slot]!!
    }
  }
}
