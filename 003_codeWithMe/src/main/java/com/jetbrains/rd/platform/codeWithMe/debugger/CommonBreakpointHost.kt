/*
 * Keeps the project's debugger breakpoints and the entries of a shared protocol breakpoint model
 * in step, in both directions. Entries that appear in `model.breakpoints` become local line
 * breakpoints. Additions, removals and changes made under the local client id are published back
 * into the model. `breakpointMap` ties each `XBreakpoint` to the string id of its model entry, and
 * `getBreakpointById` reads it in reverse, so either side can find the other. Subclasses supply
 * file-id lookup, an ignore rule and a hook before adding; nothing is synced until `bindWithModel`
 * runs.
 */
package com.jetbrains.rd.platform.codeWithMe.debugger

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.application
import com.intellij.util.containers.BidirectionalMap
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointListener
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.impl.breakpoints.XBreakpointUtil
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.jetbrains.codeWithMe.model.CWMBreakpointModelBase
import com.jetbrains.codeWithMe.model.CWMLineBreakpointModel
import com.jetbrains.codeWithMe.model.CodeWithMeBreakpointsModel
import com.jetbrains.codeWithMe.model.codeWithMeBreakpointsModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.platform.codeWithMe.util.toIntellij
import com.jetbrains.rd.platform.codeWithMe.util.toModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.adviseEternal

/**
 * The bus connection uses this service as its parent disposable, and the model view uses
 * `serviceLifetime`, so both subscriptions end with the service.
 */
abstract class CommonBreakpointHost(val project: Project, val protocol: IProtocol) : LifetimedService() {
  companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Unpacks the encoded string table that decodeString reads from
    init {
      // Fills exactly 22 slots, one per chunk; more chunks than that would throw
      // `ArrayIndexOutOfBoundsException` at the store below.
      val strings = arrayOfNulls<String>(22)
      var count = 0
      var data = "\u005c\u0019B\u0019l{R^\u001f\u0014\u000b1\u001c\u005ce8\u000c\u0005\u000em2~5/>\u0010s"
      // The first chunk's length is given here; every later chunk's length is read from the char
      // just before it.
      var chunkLength = 27
      var key = 106
      var position = -1
      var lastBlock = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (i in chars.indices) {
          // Each char is XORed with the block key combined with one of seven masks, chosen by the
          // char's index within its chunk modulo 7.
          val mask = when (i % 7) {
            0 -> 70
            1 -> 24
            2 -> 28
            3 -> 37
            4 -> 62
            5 -> 65
            else -> 108
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        // After the chunk, `position` points at the length char of the next chunk; the
        // `position++` at the loop top then steps past it.
        position += chunkLength
        if (position < data.length) {
          chunkLength = data[position].code
          continue
        }
        // When the first string is used up, the loop switches once to the second string, with its
        // own first length and key, and stops after that one.
        if (lastBlock) break
        data = "a:\u000c\u0022\u0019\u0012ck\u0001x\u0001d\u0001w\u0001g\u0001Q\u0003\u0096\u00db\u00ec\u001c\u0010\u0092+\u00ba\u0000R\u00a3^\u000a\u00dea\u0006\u00cb\u0091\u00d0\u008e2\u0016\u000c/\u00bdH\u009f\u009bO\u00b4f\u00aa\u0018'+&^\u00c4\u0006\u00bc\u007f\u0080\u000fu|\u00b7\u00c5o%\u00aeA\u00d5\u008b\u008b6\u00dd\u00f8\u0001T\u0001\u0012\u0001N\u0001\u0016\u0001W\u0001M\u0001t&\u0014\u0082\u00b9\u00ff\u00ecg>\u00b1\u00ae\u0022\u0004\u00ee\u00e7\u0006\u0085\u00b3Q\u00bf\u0099\u00f3\u0096]i</\u00d2\u0008\u0093\u0093\u0006Q\u00ee\u0000\u00fb\u0016W\u00cd\u0017"
        chunkLength = 8
        key = 102
        position = -1
        lastBlock = true
      }
      encodedStrings = strings
      // Starts empty and is filled lazily by `decodeString`, one slot per distinct index.
      decodedStrings = arrayOfNulls(22)
    }

    private val logger: Logger = Logger.getInstance(CommonBreakpointHost::class.java)

    /**
     * Lives in the companion, so one counter serves every instance of every subclass; it yields 0,
     * 1, 2 and so on.
     */
    private val id = object {
      private var nextId = 0

      fun nextId(): Int {
        return nextId++
      }
    }

    // Decodes and caches one entry of the encoded string table
    private fun decodeString(slot: Int, cipher: Int, seed: Int): String {
      // Folds the arguments into a table slot; only results from 0 to 21 are valid, and anything
      // else fails on the array access.
      val index = (slot xor seed xor 0x6f51) and 0xffff
      // A cached entry is returned as the same interned instance, so each slot is worked out at
      // most once.
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the entry's first char picks a shift from a 256-way table, and `else`
      // covers 255.
      val shift = when (chars[0].code and 0xff) {
        0 -> 76
        1 -> 154
        2 -> 250
        3 -> 198
        4 -> 135
        5 -> 184
        6 -> 77
        7 -> 201
        8 -> 63
        9 -> 147
        10 -> 156
        11 -> 228
        12 -> 243
        13 -> 244
        14 -> 215
        15 -> 167
        16 -> 94
        17 -> 106
        18 -> 110
        19 -> 1
        20 -> 180
        21 -> 22
        22 -> 72
        23 -> 178
        24 -> 79
        25 -> 6
        26 -> 128
        27 -> 229
        28 -> 109
        29 -> 152
        30 -> 179
        31 -> 246
        32 -> 195
        33 -> 227
        34 -> 2
        35 -> 47
        36 -> 59
        37 -> 237
        38 -> 127
        39 -> 39
        40 -> 232
        41 -> 197
        42 -> 194
        43 -> 183
        44 -> 182
        45 -> 40
        46 -> 191
        47 -> 245
        48 -> 83
        49 -> 124
        50 -> 171
        51 -> 50
        52 -> 208
        53 -> 117
        54 -> 73
        55 -> 146
        56 -> 19
        57 -> 26
        58 -> 137
        59 -> 234
        60 -> 87
        61 -> 11
        62 -> 57
        63 -> 235
        64 -> 107
        65 -> 89
        66 -> 43
        67 -> 231
        68 -> 251
        69 -> 192
        70 -> 58
        71 -> 13
        72 -> 108
        73 -> 80
        74 -> 172
        75 -> 96
        76 -> 18
        77 -> 150
        78 -> 140
        79 -> 104
        80 -> 85
        81 -> 92
        82 -> 112
        83 -> 4
        84 -> 188
        85 -> 166
        86 -> 61
        87 -> 111
        88 -> 98
        89 -> 162
        90 -> 212
        91 -> 165
        92 -> 25
        93 -> 143
        94 -> 225
        95 -> 99
        96 -> 74
        97 -> 88
        98 -> 71
        99 -> 5
        100 -> 35
        101 -> 121
        102 -> 53
        103 -> 169
        104 -> 69
        105 -> 115
        106 -> 185
        107 -> 16
        108 -> 214
        109 -> 52
        110 -> 44
        111 -> 204
        112 -> 34
        113 -> 134
        114 -> 21
        115 -> 173
        116 -> 133
        117 -> 144
        118 -> 75
        119 -> 222
        120 -> 130
        121 -> 68
        122 -> 123
        123 -> 211
        124 -> 157
        125 -> 247
        126 -> 37
        127 -> 12
        128 -> 100
        129 -> 90
        130 -> 7
        131 -> 28
        132 -> 239
        133 -> 41
        134 -> 49
        135 -> 136
        136 -> 221
        137 -> 23
        138 -> 163
        139 -> 48
        140 -> 105
        141 -> 151
        142 -> 81
        143 -> 60
        144 -> 168
        145 -> 209
        146 -> 14
        147 -> 125
        148 -> 170
        149 -> 8
        150 -> 62
        151 -> 101
        152 -> 126
        153 -> 153
        154 -> 97
        155 -> 236
        156 -> 205
        157 -> 202
        158 -> 67
        159 -> 213
        160 -> 103
        161 -> 38
        162 -> 55
        163 -> 139
        164 -> 175
        165 -> 64
        166 -> 207
        167 -> 155
        168 -> 158
        169 -> 27
        170 -> 241
        171 -> 226
        172 -> 116
        173 -> 224
        174 -> 54
        175 -> 51
        176 -> 240
        177 -> 145
        178 -> 17
        179 -> 199
        180 -> 56
        181 -> 206
        182 -> 91
        183 -> 31
        184 -> 210
        185 -> 102
        186 -> 113
        187 -> 223
        188 -> 164
        189 -> 42
        190 -> 255
        191 -> 252
        192 -> 181
        193 -> 46
        194 -> 66
        195 -> 118
        196 -> 10
        197 -> 196
        198 -> 218
        199 -> 242
        200 -> 45
        201 -> 70
        202 -> 33
        203 -> 86
        204 -> 131
        205 -> 174
        206 -> 78
        207 -> 253
        208 -> 177
        209 -> 248
        210 -> 233
        211 -> 114
        212 -> 9
        213 -> 216
        214 -> 95
        215 -> 122
        216 -> 149
        217 -> 176
        218 -> 220
        219 -> 148
        220 -> 187
        221 -> 3
        222 -> 0
        223 -> 119
        224 -> 249
        225 -> 159
        226 -> 132
        227 -> 93
        228 -> 186
        229 -> 32
        230 -> 29
        231 -> 129
        232 -> 82
        233 -> 20
        234 -> 203
        235 -> 15
        236 -> 219
        237 -> 238
        238 -> 200
        239 -> 84
        240 -> 36
        241 -> 160
        242 -> 254
        243 -> 141
        244 -> 65
        245 -> 230
        246 -> 120
        247 -> 138
        248 -> 142
        249 -> 217
        250 -> 30
        251 -> 24
        252 -> 193
        253 -> 189
        254 -> 190
        else -> 161
      }
      // Two running keys are taken from the low byte and the second byte of `cipher xor seed`,
      // each minus the shift and wrapped into 0..255.
      val mixed = cipher xor seed
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use separate keys. After each char, its key is rotated right by 3
      // within 8 bits and XORed with the new char, so every output depends on all earlier outputs
      // of the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }

  /**
   * Lazy, so the protocol's breakpoint model is looked up on first use rather than during
   * construction.
   */
  protected val model: CodeWithMeBreakpointsModel by lazy { protocol.codeWithMeBreakpointsModel }

  /**
   * Forward side gives one id per breakpoint; the reverse side can list several breakpoints per
   * id, which `getBreakpointById` treats as an error.
   */
  protected val breakpointMap = BidirectionalMap<XBreakpoint<*>, String>()

  /**
   * Existing model entries are replayed into breakpoints before the listener for local events is
   * connected, so those initial additions are not published back.
   */
  protected open fun bindWithModel() {
    syncBreakpointsFromModel()
    syncBreakpointsToModel()
  }

  /**
   * A null result makes the model-to-IDE sync log the entry and skip it.
   */
  abstract fun findFile(fileId: RdFileId): VirtualFile?

  abstract fun findFileId(file: VirtualFile): RdFileId?

  abstract fun beforeBreakpointAdd(breakpoint: XBreakpoint<*>)

  /**
   * Returning true makes all three listener callbacks skip the breakpoint.
   */
  abstract fun doIgnoreBreakpoint(breakpoint: XBreakpoint<*>): Boolean

  /**
   * By default creates fresh type properties for the file and line, and passes `false` for the
   * temporary flag.
   */
  open fun <P : XBreakpointProperties<*>> XLineBreakpointType<P>.addLineBreakpointImpl(breakpointManager: XBreakpointManager, file: VirtualFile, model: CWMLineBreakpointModel): XLineBreakpoint<P> =
    breakpointManager.addLineBreakpoint(this, file.url, model.line, createBreakpointProperties(file, model.line), false)

  /**
   * Null for breakpoints that were never published or were already removed from the map.
   */
  fun getBreakpointId(breakpoint: XBreakpoint<*>): String? {
    return breakpointMap.get(breakpoint)
  }

  fun getBreakpointById(breakpointId: String): XBreakpoint<*>? {
    // `getKeysByValue` gives null when no breakpoint carries this id.
    val result = breakpointMap.getKeysByValue(breakpointId) ?: return null
    if (result.isEmpty())
      return null

    // Two breakpoints under one id break the one-id-per-breakpoint rule, so the duplicates are
    // logged and the call fails.
    if (result.size != 1) {
      val duplicatedBreakpoints = result.joinToString()
      logger.error(decodeString(61532966, 61511722, 61506672) + breakpointId + decodeString(61532969, -61514733, 61506672) + duplicatedBreakpoints)
      throw IllegalStateException(decodeString(61532968, -61510276, 61506672))
    }

    return result.single()
  }

  private fun syncBreakpointsFromModel() {
    val manager = XDebuggerManager.getInstance(project)
    val breakpointManager = manager.breakpointManager

    // Sync initial breakpoints and listen for changes in the set of breakpoints
    // on the frontend
    model.breakpoints.view(serviceLifetime) { entryLifetime, breakpointId, breakpointModel ->
      // an entry that leaves the model, and is not replaced under its id, takes its breakpoint along
      entryLifetime.onTermination {
        // The map entry is removed before the manager removal, so if `breakpointRemoved` runs for
        // this breakpoint it finds no id and does not touch the model again.
        if (breakpointId !in model.breakpoints) getBreakpointById(breakpointId)?.let { breakpointMap.remove(it); breakpointManager.removeBreakpoint(it) }
      }
      // `finally` ensures `bindEternal` runs on every path, including each logged early return.
      try {
        if (breakpointModel is CWMLineBreakpointModel) {
          val file = findFile(breakpointModel.file)
          if (file == null) {
            logger.error("$breakpointId breakpoint: can't find file with id ${breakpointModel.file}.")
            return@view
          }
          // `as?` turns a non-line breakpoint type into null, which is logged.
          val type = XBreakpointUtil.findType(breakpointModel.typeId) as? XLineBreakpointType<*>
          if (type == null) {
            logger.error("$breakpointId breakpoint: can't find line breakpoint type with id ${breakpointModel.typeId}.")
            return@view
          }

          // Null when a breakpoint of this type already sits at that line; the entry is then
          // logged and gets no map entry.
          val breakpoint = type.addLineBreakpoint(breakpointManager, file, breakpointModel)
          if (breakpoint == null) {
            logger.error("$breakpointId breakpoint: can't add line breakpoint to ${file.path} (id = ${breakpointModel.file}) at ${breakpointModel.line}.")
            return@view
          }
          // `adviseEternal` also delivers the current values at once. The frontend's enabled
          // state, suspend policy and condition therefore reach the new breakpoint before
          // `setBreakpointProperties` copies the breakpoint's values back into the model.
          adviseOnBreakpointProperties(breakpoint, breakpointModel)
          breakpointMap[breakpoint] = breakpointId
          setBreakpointProperties(breakpoint, breakpointModel)
        }
        else {
          logger.error("Can't sync breakpoint with type ${breakpointModel.javaClass}.")
          return@view
        }
      }
      finally {
        // Binds the entry without a lifetime, even for entries skipped above.
        breakpointModel.bindEternal()
      }
    }
  }

  /**
   * Must run on the dispatch thread. A breakpoint without a condition writes null.
   */
  internal fun setBreakpointProperties(breakpoint: XBreakpoint<*>, breakpointModel: CWMBreakpointModelBase) {
    application.assertIsDispatchThread()
    breakpointModel.isEnabled.set(breakpoint.isEnabled)
    breakpointModel.suspendPolicy.set(breakpoint.suspendPolicy.toModel())
    breakpointModel.condition.set(breakpoint.conditionExpression?.expression)
  }

  /**
   * Eternal subscriptions are never removed, so these handlers last as long as the model object. A
   * null condition clears the breakpoint's expression.
   */
  internal fun adviseOnBreakpointProperties(breakpoint: XBreakpoint<*>, breakpointModel: CWMBreakpointModelBase) {
    application.assertIsDispatchThread()
    breakpointModel.isEnabled.adviseEternal { enabled -> breakpoint.isEnabled = enabled }
    breakpointModel.suspendPolicy.adviseEternal { policy -> breakpoint.suspendPolicy = policy.toIntellij() }
    breakpointModel.condition.adviseEternal { condition -> breakpoint.conditionExpression = condition?.let { XExpressionImpl.fromText(it) } }
  }

  /**
   * Returns null when the breakpoint's URL resolves to no file or the subclass has no id for that
   * file.
   */
  private fun createLineBreakpointModel(breakpoint: XLineBreakpoint<*>, breakpointId: String): CWMLineBreakpointModel? {
    application.assertIsDispatchThread()
    val vfm = VirtualFileManager.getInstance()
    val vf = vfm.findFileByUrl(breakpoint.fileUrl) ?: return null
    val fileId = findFileId(vf) ?: return null
    val model = CWMLineBreakpointModel(fileId, breakpoint.line, breakpointId, breakpoint.type.id)

    // Values are copied before advising, so the immediate callbacks of `adviseEternal` hand the
    // breakpoint its own values.
    setBreakpointProperties(breakpoint, model)
    adviseOnBreakpointProperties(breakpoint, model)
    return model
  }

  // Assigns a new id to the breakpoint and publishes line breakpoints to the model
  protected fun addBreakpointToModel(breakpoint: XBreakpoint<*>) {
    // A breakpoint already in the map keeps its first id and is not published twice.
    if (breakpointMap.containsKey(breakpoint)) {
      return
    }

    // The local client id text followed by the counter, e.g. the counter at 3 gives the local id
    // with "3" appended, which keeps ids from different clients apart.
    val breakpointId = ClientId.localId.value + id.nextId()
    // Written before the hook and before the model is built. A breakpoint that is not a line
    // breakpoint, or whose model cannot be built, keeps its id but has no model entry.
    breakpointMap[breakpoint] = breakpointId

    beforeBreakpointAdd(breakpoint)

    @Suppress("UNCHECKED_CAST")
    when (breakpoint) {
      is XLineBreakpoint<*> -> {
        val breakpointModel = createLineBreakpointModel(breakpoint, breakpointId)
        if (breakpointModel == null) {
          logger.error(decodeString(227909507, 227908996, 227930307) + breakpoint)
          return
        }
        // Writing the entry under its id makes it visible to the other side of the protocol.
        model.breakpoints[breakpointId] = breakpointModel
      }
    }
  }

  private fun syncBreakpointsToModel() {
    val bus = project.messageBus.connect(this)

    bus.subscribe(XBreakpointListener.TOPIC, object : XBreakpointListener<XBreakpoint<*>> {
      override fun breakpointAdded(breakpoint: XBreakpoint<*>) {
        // Only events raised under the local client id are published; events from other clients or
        // with no client id are skipped.
        if (ClientId.currentOrNull != ClientId.localId || doIgnoreBreakpoint(breakpoint)) return
        addBreakpointToModel(breakpoint)
      }

      override fun breakpointRemoved(breakpoint: XBreakpoint<*>) {
        if (ClientId.currentOrNull != ClientId.localId || doIgnoreBreakpoint(breakpoint)) return
        // Returns when the breakpoint was never published. Removing the model entry ends its
        // lifetime; the termination handler then finds no breakpoint for the id, because the map
        // entry is already gone.
        val breakpointId = breakpointMap.remove(breakpoint) ?: return
        model.breakpoints.remove(breakpointId)
      }

      override fun breakpointChanged(breakpoint: XBreakpoint<*>) {
        if (ClientId.currentOrNull != ClientId.localId || doIgnoreBreakpoint(breakpoint)) return
        val breakpointId = breakpointMap[breakpoint] ?: return
        // Changes to non-line breakpoints are not synced.
        val changedBreakpoint = breakpoint as? XLineBreakpoint<*> ?: return
        // Replaces the value under the same id, so the old entry's termination handler sees the id
        // still present and keeps the breakpoint.
        model.breakpoints.compute(breakpointId) { _, breakpointModel ->
          val lineModel = breakpointModel as? CWMLineBreakpointModel
                          ?: run {
                            logger.error("Can't sync breakpoint. $breakpointModel is not line breakpoint model.")
                            return@compute breakpointModel
                          }

          // If file or line of the breakpoint has changed, then we need to recreate the breakpoint model.
          if (findFile(lineModel.file)?.url != changedBreakpoint.fileUrl || lineModel.line != changedBreakpoint.line) {
            return@compute createLineBreakpointModel(changedBreakpoint, breakpointId)
          }
          else {
            // The file and line haven't changed, just update the properties.
            setBreakpointProperties(changedBreakpoint, lineModel)
            return@compute breakpointModel
          }
        }
      }
    })
  }

  /**
   * Returns null when a breakpoint of this type already exists at that line; otherwise delegates
   * to the overridable `addLineBreakpointImpl`.
   */
  internal fun <P : XBreakpointProperties<*>> XLineBreakpointType<P>.addLineBreakpoint(breakpointManager: XBreakpointManager, file: VirtualFile, model: CWMLineBreakpointModel): XLineBreakpoint<P>? {
    val currentBreakpoint = breakpointManager.findBreakpointAtLine(this, file, model.line)
    if (currentBreakpoint != null) return null
    return addLineBreakpointImpl(breakpointManager, file, model)
  }
}
