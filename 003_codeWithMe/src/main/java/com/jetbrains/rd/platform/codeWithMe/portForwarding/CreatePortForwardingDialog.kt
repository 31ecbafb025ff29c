/*
 * Shows a modal dialog that asks for a port number and a port type, checks the number while the
 * user types, and hands back the pair through getResult. The constructor builds the text field
 * with its validator and the enum combo box, sets the title, and only then calls init(), which
 * makes DialogWrapper call createCenterPanel. createCenterPanel lays the four components out as a
 * 2×2 SpringLayout grid, relying on the order in which they are added. Label texts, the title and
 * several messages are bundle keys or texts produced at run time by decryptString from a table
 * that the companion object unpacks when the class loads.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.jetbrains.codeWithMe.model.RdPortType
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import java.awt.Container
import java.util.function.Supplier
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.Spring
import javax.swing.SpringLayout
import javax.swing.event.DocumentEvent

/**
 * alreadyForwardedPorts is read both by the live validator and by getResult, so a port already in
 * the set is rejected in both places.
 */
internal class CreatePortForwardingDialog(
  project: Project,
  private val alreadyForwardedPorts: Set<Int>,
) : DialogWrapper(project) {

  /**
   * The label texts use keys returned by decryptString; these initializers can call it because the
   * companion's tables are filled when the class is initialized, before any instance exists.
   */
  private val myPortNumLabel = JBLabel(CodeWithMePlatformBundle.message(decryptString(-692142643, -692133991, 63287035249425L.toInt())))
  private val myPortTypeLabel = JBLabel(CodeWithMePlatformBundle.message(decryptString(-692142644, 692136897, 63287035249425L.toInt())))

  /**
   * Declared without initializers, so the init block must assign each exactly once, before init()
   * builds the panel that uses them.
   */
  private val myPortNumTextBox: JBTextField
  private val myPortTypePicker: ComboBox<RdPortType>

  init {
    val field = JBTextField()
    myPortNumLabel.labelFor = field
    // The validator is registered against the dialog's disposable, so it is released when the
    // dialog is disposed.
    val validator = ComponentValidator(disposable)
      .withValidator(Supplier<ValidationInfo?> {
        // toIntOrNull yields null for empty text, non-digits or values beyond Int range, so
        // "99999999999" reports the not-a-number message rather than the range message, while "-5"
        // parses and reports "less than 1".
        val portNum = field.text.toIntOrNull()
        when {
          portNum == null -> ValidationInfo(CodeWithMePlatformBundle.message("create.portforwarding.dialog.NAN.error.message"))
          portNum < 1 -> ValidationInfo(CodeWithMePlatformBundle.message("create.portforwarding.dialog.port.can.not.be.less.than.1.error.message"))
          portNum > 65535 -> ValidationInfo(CodeWithMePlatformBundle.message("create.portforwarding.dialog.port.can.not.be.greater.than.65535.error.message"))
          // The duplicate check runs after the range checks, so a set member only gets this
          // message when it is in 1..65535; returning null marks the input as valid.
          alreadyForwardedPorts.contains(portNum) -> ValidationInfo(CodeWithMePlatformBundle.message("create.portforwarding.dialog.port.already.forwarded.error.message"))
          else -> null
        }
      })
      .installOn(field)
    // Revalidating on every document change keeps the error message current while the user types.
    field.document.addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        validator.revalidate()
      }
    })
    // Validating once up front makes the initially empty field show its error before any edit.
    validator.revalidate()
    myPortNumTextBox = field

    // EnumComboBoxModel offers every RdPortType constant; the second argument is the combo box
    // width.
    val combo = ComboBox(EnumComboBoxModel<RdPortType>(RdPortType::class.java), 100)
    myPortTypeLabel.labelFor = combo
    myPortTypePicker = combo

    // The title and both fields are set before init(), because init() builds the UI and calls
    // createCenterPanel, which reads the fields.
    title = CodeWithMePlatformBundle.message(decryptString(-692142641, 692158141, 63287035249425L.toInt()))
    init()
  }

  /**
   * The add order fixes the grid cells that getConstraintsForCell computes as row*cols+col: 0 is
   * the number label, 1 the text box, 2 the type label, 3 the picker, giving labels in column 0.
   */
  override fun createCenterPanel(): JComponent {
    val layout = SpringLayout()
    val panel = JPanel(layout)
    panel.add(myPortNumLabel)
    panel.add(myPortNumTextBox)
    panel.add(myPortTypeLabel)
    panel.add(myPortTypePicker)
    createGridConstraints(
      parent = panel,
      rows = 2,
      cols = 2,
      initialX = 6,
      initialY = 6,
      xPad = 6,
      yPad = 6
    )
    return panel
  }

  /**
   * Repeats the validator's checks instead of trusting the UI; error and check throw
   * IllegalStateException with decoded messages if the text is not a number, is outside 1..65535,
   * or is already forwarded. The type is whatever item the picker currently holds.
   */
  fun getResult(): Pair<Int, RdPortType> {
    val stringKey = 133882184203855L.toInt()
    val num = myPortNumTextBox.text.toIntOrNull() ?: error(decryptString(536346776, 536352917, stringKey))
    check(num in 1..65535) { decryptString(536346775, -536356937, stringKey) }
    check(!alreadyForwardedPorts.contains(num)) { decryptString(536346774, 536355231, stringKey) }
    return num to myPortTypePicker.item
  }

  /**
   * Maps a grid cell to its flat child index, e.g. row 1, col 0 with cols = 2 gives index 2; the
   * cast assumes the parent uses SpringLayout.
   */
  private fun getConstraintsForCell(row: Int, col: Int, parent: Container, cols: Int): SpringLayout.Constraints {
    val layout = parent.layout as SpringLayout
    val c = parent.getComponent(row * cols + col)
    return layout.getConstraints(c)
  }

  /**
   * Gives every cell in a column the widest width of that column and every cell in a row the
   * tallest height of that row, then places columns and rows one after another with padding.
   * Expects at least rows*cols children in row-major order.
   */
  private fun createGridConstraints(
    parent: Container,
    rows: Int,
    cols: Int,
    initialX: Int,
    initialY: Int,
    xPad: Int,
    yPad: Int,
  ) {
    val stringKey = 81316240422093L.toInt()
    // Rejects parents without SpringLayout before the casts below could throw ClassCastException.
    if (parent.layout !is SpringLayout) {
      throw IllegalArgumentException(decryptString(375392799, -375412588, stringKey))
    }
    val layout = parent.layout as SpringLayout
    var x = Spring.constant(initialX)
    for (col in 0 until cols) {
      // Starting from a zero spring, Spring.max folds in each cell's width so the column fits its
      // widest component.
      var width: Spring = Spring.constant(0)
      for (row in 0 until rows) {
        width = Spring.max(width, getConstraintsForCell(row, col, parent, cols).width)
      }
      for (row in 0 until rows) {
        val c = getConstraintsForCell(row, col, parent, cols)
        c.x = x
        c.width = width
      }
      // Advances x past this column plus xPad; with initialX = 6, xPad = 6 and a column width of
      // 80, the next column starts at 6 + 80 + 6 = 92.
      x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)))
    }
    var y = Spring.constant(initialY)
    for (row in 0 until rows) {
      var height: Spring = Spring.constant(0)
      for (col in 0 until cols) {
        height = Spring.max(height, getConstraintsForCell(row, col, parent, cols).height)
      }
      for (col in 0 until cols) {
        val c = getConstraintsForCell(row, col, parent, cols)
        c.y = y
        c.height = height
      }
      // Same accumulation for rows: with initialY = 6, yPad = 6 and a row height of 24, the second
      // row starts at 36.
      y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)))
    }

    // Two edge constraints of the parent, named by decoded strings, are tied to the totals y and
    // x, which include the trailing padding after the last row and column, so the panel's size
    // follows the grid.
    val parentConstraints = layout.getConstraints(parent)
    parentConstraints.setConstraint(decryptString(375392793, -375400219, stringKey), y)
    parentConstraints.setConstraint(decryptString(375392792, 375394330, stringKey), x)
  }

  companion object {
    /**
     * Both arrays have 15 slots indexed by decryptString; encryptedStrings holds the unpacked text
     * and decryptedStrings caches results, with null meaning not yet decoded.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(15)
      // The first call fills slots from 0 and returns the next free slot, so the second call
      // appends after it; together they must supply at most 15 chunks.
      val next = unpackStrings("cxDA,8\u0010cJB_\u0009XksJ\u0013a\u0015|\u0022I]\u0011\u000fo<.ab1OaT\u0013XE\u0010b\u001c\u005c0DA;N*N*\u0018\u0019;\u000dhw\u000bE\u001e*@\u001f", 61, 50, strings, 0)
      unpackStrings("FL?s\u0016\u0003 xL6p2u\u0009Or!s\u0003C\u000bVRwR,\u0008\u0011dn:2\u000dgVSS!r\u0002\u0007\u001f#E\u001f<+x!_#\u009d\u00b8U\u0087uC\u00ab\u0093\u0011\u00fd\u0086\u00c4\u00bb\u00e11\u0080\u00f8\u00d6T\u00e7\u00cca\u00a8\u000f\u00d9\u00b4\u00094|\u00c1g\u00117PT\u0001#\u0005\u001a\u0019\u00a2Rj\u0004\u001e,\u00f0;\u0001Z\u0011\u00b6\u0080\u00885\u000727\u001c2\u00d8\u00dd\u0002zd\u00e7\u00f1\u000d\u0024#\u00edr\u007fz4\u00a9a\u00f1\u0016\u00e8\u00fc\u0022H\u00cd\u0090\u001a>\u008f\u000d\u00a5/\u0090\u00ef|\u00e2\u001b\u00c08\u00e9)d\u00b9\u00d9}\u008c\u0019\u000f,d\u00f4\u001d\u009d\u001e\u00c6g=T\u00aeG\u0092\u00cdB\u0024\u0084\u00d1\u00f5\u008dD@|\u0003\u0001Z\u0001M.\u0093\u0089V\u009ee\u00c5\u00eaA\u001c\u00efY\u00cd\u0093\u0087\u00da\u00ac\u00fa\u00e4\u0088\u0099#\u00d7\u00e1\u00bc\u0092OD \u0014'\u00abo\u000eo\u00bfb\u00e1X\u001e\u00da\u00b4\u00e1\u000dg\u0024),\u0095\u001fu9\u009e\u009f\u00ed[\u00e1\u00caM\u008e\u00ac\u00e3q\u00f9h\u0091\u00d5\u0024s\u0018Y,% \u0016h\u007f.\u00c6N\u00a3K\u0010\u00eaP\u00c3\u00ddP\u00a1c\u000d\u00f6\u0022\u0010\u0093\u00c5\u00a8\u0088\u00ad/\u001d\u00b9\u0002F\u0097\u00cd\u00c0]\u009d\u00ed\u001de\u00b5e*\u009bj}\u00e8\u001dq\u001e\u0009\u00ec(8\u000a", 50, 15, strings, next)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(15)
    }

    // Splits length-prefixed chunks out of data, unmasks each chunk and stores it into target starting at start
    private fun unpackStrings(data: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      // The first chunk's length is firstLength; after each chunk the next char's code gives the
      // following chunk's length. Each char is XORed with mask xor a salt that cycles through
      // seven values by position within the chunk. Returns the index after the last stored slot.
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        val chars = data.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          val salt = when (j % 7) {
            0 -> 24
            1 -> 27
            2 -> 64
            3 -> 10
            4 -> 107
            5 -> 63
            else -> 105
          }
          chars[j] = (chars[j].code xor (mask xor salt)).toChar()
        }
        target[count++] = String(chars).intern()
        pos += length
        // Stops once the data is used up exactly; a length that runs past the end makes substring
        // throw.
        if (pos >= data.length) {
          return count
        }
        length = data[pos].code
        pos++
      }
    }

    // Lazily decodes and caches one of the packed strings
    private fun decryptString(selector: Int, seed: Int, key: Int): String {
      // The slot index comes from selector, key and a fixed constant, keeping the low 16 bits; it
      // must fall within 0..14 or the array access throws.
      val index = (selector xor key xor 0xfffffed0.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // A shift is picked from a 256-entry table using the low byte of the first stored char.
        val shift = when (chars[0].code and 0xff) {
          0 -> 241
          1 -> 57
          2 -> 231
          3 -> 180
          4 -> 17
          5 -> 156
          6 -> 242
          7 -> 72
          8 -> 194
          9 -> 139
          10 -> 172
          11 -> 151
          12 -> 62
          13 -> 202
          14 -> 64
          15 -> 160
          16 -> 104
          17 -> 210
          18 -> 115
          19 -> 201
          20 -> 199
          21 -> 27
          22 -> 252
          23 -> 183
          24 -> 136
          25 -> 178
          26 -> 38
          27 -> 137
          28 -> 246
          29 -> 22
          30 -> 193
          31 -> 195
          32 -> 163
          33 -> 55
          34 -> 1
          35 -> 63
          36 -> 78
          37 -> 237
          38 -> 83
          39 -> 187
          40 -> 204
          41 -> 144
          42 -> 155
          43 -> 138
          44 -> 24
          45 -> 46
          46 -> 56
          47 -> 190
          48 -> 90
          49 -> 21
          50 -> 148
          51 -> 74
          52 -> 152
          53 -> 99
          54 -> 84
          55 -> 112
          56 -> 142
          57 -> 135
          58 -> 157
          59 -> 161
          60 -> 213
          61 -> 39
          62 -> 209
          63 -> 110
          64 -> 217
          65 -> 255
          66 -> 181
          67 -> 118
          68 -> 105
          69 -> 59
          70 -> 132
          71 -> 113
          72 -> 91
          73 -> 232
          74 -> 11
          75 -> 223
          76 -> 123
          77 -> 6
          78 -> 220
          79 -> 40
          80 -> 179
          81 -> 216
          82 -> 140
          83 -> 141
          84 -> 19
          85 -> 15
          86 -> 175
          87 -> 133
          88 -> 174
          89 -> 48
          90 -> 111
          91 -> 225
          92 -> 154
          93 -> 182
          94 -> 86
          95 -> 203
          96 -> 218
          97 -> 196
          98 -> 65
          99 -> 212
          100 -> 31
          101 -> 26
          102 -> 145
          103 -> 92
          104 -> 131
          105 -> 61
          106 -> 129
          107 -> 191
          108 -> 215
          109 -> 219
          110 -> 109
          111 -> 126
          112 -> 103
          113 -> 37
          114 -> 93
          115 -> 170
          116 -> 244
          117 -> 234
          118 -> 76
          119 -> 240
          120 -> 192
          121 -> 251
          122 -> 12
          123 -> 250
          124 -> 9
          125 -> 33
          126 -> 35
          127 -> 75
          128 -> 58
          129 -> 211
          130 -> 239
          131 -> 254
          132 -> 168
          133 -> 249
          134 -> 147
          135 -> 222
          136 -> 52
          137 -> 176
          138 -> 128
          139 -> 43
          140 -> 85
          141 -> 146
          142 -> 207
          143 -> 167
          144 -> 236
          145 -> 14
          146 -> 73
          147 -> 150
          148 -> 82
          149 -> 20
          150 -> 87
          151 -> 149
          152 -> 79
          153 -> 2
          154 -> 245
          155 -> 25
          156 -> 107
          157 -> 16
          158 -> 100
          159 -> 159
          160 -> 7
          161 -> 235
          162 -> 162
          163 -> 221
          164 -> 143
          165 -> 77
          166 -> 45
          167 -> 108
          168 -> 173
          169 -> 197
          170 -> 49
          171 -> 23
          172 -> 214
          173 -> 247
          174 -> 98
          175 -> 80
          176 -> 3
          177 -> 206
          178 -> 96
          179 -> 4
          180 -> 0
          181 -> 18
          182 -> 36
          183 -> 248
          184 -> 164
          185 -> 54
          186 -> 185
          187 -> 224
          188 -> 153
          189 -> 97
          190 -> 198
          191 -> 47
          192 -> 121
          193 -> 166
          194 -> 68
          195 -> 29
          196 -> 130
          197 -> 189
          198 -> 32
          199 -> 208
          200 -> 69
          201 -> 226
          202 -> 42
          203 -> 230
          204 -> 125
          205 -> 134
          206 -> 124
          207 -> 171
          208 -> 165
          209 -> 205
          210 -> 101
          211 -> 228
          212 -> 94
          213 -> 5
          214 -> 41
          215 -> 200
          216 -> 122
          217 -> 66
          218 -> 253
          219 -> 70
          220 -> 81
          221 -> 229
          222 -> 106
          223 -> 243
          224 -> 51
          225 -> 238
          226 -> 28
          227 -> 71
          228 -> 119
          229 -> 114
          230 -> 13
          231 -> 67
          232 -> 95
          233 -> 88
          234 -> 227
          235 -> 44
          236 -> 188
          237 -> 158
          238 -> 186
          239 -> 233
          240 -> 89
          241 -> 30
          242 -> 60
          243 -> 116
          244 -> 102
          245 -> 127
          246 -> 50
          247 -> 53
          248 -> 184
          249 -> 120
          250 -> 117
          251 -> 34
          252 -> 169
          253 -> 177
          254 -> 8
          else -> 10
        }
        // The low byte of seed xor key starts the even-position key and the next byte starts the
        // odd-position key; each is lowered by shift and wrapped into 0..255 by adding 256 when
        // negative.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // After each char, its parity's key is rotated right by 3 bits within a byte and XORed
        // with the just-decoded char, so every char depends on the earlier decoded chars of the
        // same parity and must be processed in order.
        for (j in chars.indices) {
          val c = chars[j]
          if (j % 2 == 0) {
            chars[j] = (c.code xor evenKey).toChar()
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (c.code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The decoded text is cached, so later calls with the same index skip decoding and return
        // the interned string.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
