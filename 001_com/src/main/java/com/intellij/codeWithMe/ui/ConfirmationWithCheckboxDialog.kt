/*
 * Shows a message dialog whose north panel holds the icon, the message and a checkbox, with no
 * center panel. The checkbox state drives both whether the last button is enabled and which exit
 * code the dialog reports. The last option closes with OK_EXIT_CODE and every other option closes
 * with CANCEL_EXIT_CODE. The companion object fills an encoded string table once, when the class
 * is initialized. decode turns an entry into text on first use and caches it.
 */
package com.intellij.codeWithMe.ui

import com.intellij.openapi.ui.messages.MessageDialog
import com.intellij.util.PairFunction
import com.intellij.util.ui.UIUtil
import java.awt.event.ActionEvent
import javax.swing.Action
import javax.swing.AbstractAction
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * A confirmation dialog with a checkbox. Its last option closes the dialog with OK_EXIT_CODE
 * and is enabled only while the checkbox is selected.
 */
class ConfirmationWithCheckboxDialog(
  message: String?,
  title: String?,
  options: Array<String>,
  private val myCheckboxText: String?,
  private var myChecked: Boolean,
  defaultOptionIndex: Int,
  focusedOptionIndex: Int,
  icon: Icon?,
  private val myExitFunc: PairFunction<in Int, in JCheckBox?, Int>?
) : MessageDialog() {

  /**
   * This is set by createCheckComponent and stays null until the north panel is built. getExitCode
   * treats null as unchecked.
   */
  private var myCheckBox: JCheckBox? = null

  /**
   * myCheckBox is declared above this block, so its null initializer runs first. Anything _init
   * stores into it is not overwritten afterwards.
   */
  init {
    _init(title, message, options, defaultOptionIndex, focusedOptionIndex, icon, null, helpId)
  }

  override fun createNorthPanel(): JComponent {
    val panel: JPanel = createIconPanel()
    val messagePanel: JPanel = createMessagePanel()
    // The checkbox is added with a layout constraint string taken from the table, and the message
    // panel is then added to the icon panel the same way.
    messagePanel.add(createCheckComponent(), decode(2, 0xC33A))
    panel.add(messagePanel, decode(3, 0x886F))
    return panel
  }

  private fun createCheckComponent(): JComponent {
    val checkbox = JCheckBox(myCheckboxText)
    // This listener keeps myChecked in step with the box. The box's starting state comes from the
    // constructor's myChecked.
    checkbox.addItemListener { _ ->
      myChecked = checkbox.isSelected
      repaint()
    }
    checkbox.setSelected(myChecked)
    myCheckBox = checkbox
    return checkbox
  }

  /**
   * Without myExitFunc, the result is OK only if the box is checked and the dialog closed with OK.
   * For example, pressing the last button and then clearing the box gives CANCEL. With myExitFunc,
   * the base exit code and the possibly null checkbox are passed to it, and its result is returned
   * as is.
   */
  override fun getExitCode(): Int {
    val ec = super.getExitCode()
    if (myExitFunc != null) {
      return myExitFunc.`fun`(ec, myCheckBox)
    }
    val checked = myCheckBox != null && myCheckBox!!.isSelected
    return if (checked && ec == OK_EXIT_CODE) OK_EXIT_CODE else CANCEL_EXIT_CODE
  }

  override fun getPreferredFocusedComponent(): JComponent? {
    // When there is no default option (index -1), focus goes to the checkbox instead.
    return if (myDefaultOptionIndex != -1) super.getPreferredFocusedComponent() else myCheckBox
  }

  override fun createCenterPanel(): JComponent? = null

  override fun createActions(): Array<Action> {
    val buttons = arrayOfNulls<Action?>(myOptions.size)
    for (i in myOptions.indices) {
      val option = myOptions[i]
      val action: AbstractAction = object : AbstractAction(UIUtil.replaceMnemonicAmpersand(option)) {
        override fun actionPerformed(e: ActionEvent) {
          // With options ["Cancel", "Continue"], index 1 equals size 2 minus 1, so it closes with
          // OK. Index 0 closes with CANCEL.
          val exitCode = if (myOptions.size - 1 == i) OK_EXIT_CODE else CANCEL_EXIT_CODE
          close(exitCode, true)
        }
      }
      if (i == myOptions.size - 1) {
        // The toggling listener attaches only if the north panel already created the checkbox.
        // Otherwise the button keeps its starting enabled state from myChecked.
        action.putValue(decode(6, 0x2C42), true)
        action.setEnabled(myChecked)
        myCheckBox?.addItemListener { _ ->
          myCheckBox?.let { action.setEnabled(it.isSelected) }
        }
      }
      buttons[i] = action
      UIUtil.assignMnemonic(option, action)
    }
    // The loop fills every slot, so this only turns Array<Action?> into Array<Action>.
    return buttons.filterNotNull().toTypedArray()
  }

  // Encoded string table of this class and its decoder.
  companion object {
    /**
     * unpack cycles these seven values by position, using j % 7.
     */
    private val SEGMENT_KEYS = intArrayOf(6, 118, 46, 66, 6, 77, 17)

    /**
     * This is a 256-entry table. decode indexes it with the low byte of an entry's first
     * character.
     */
    private val SUBSTITUTION = intArrayOf(
      248, 226, 86, 120, 126, 132, 23, 25, 19, 108,
      236, 209, 45, 9, 198, 192, 168, 44, 18, 134,
      6, 230, 183, 38, 51, 118, 200, 106, 87, 82,
      196, 123, 27, 95, 153, 208, 61, 221, 0, 60,
      234, 170, 152, 78, 28, 113, 70, 172, 233, 94,
      180, 164, 227, 203, 142, 158, 93, 219, 148, 1,
      222, 144, 205, 36, 143, 135, 121, 31, 150, 57,
      16, 252, 197, 88, 59, 184, 151, 30, 114, 2,
      189, 74, 237, 207, 92, 64, 124, 130, 128, 56,
      26, 194, 76, 156, 79, 8, 80, 181, 62, 190,
      14, 7, 11, 166, 22, 69, 63, 159, 147, 250,
      220, 100, 75, 133, 35, 249, 195, 161, 3, 174,
      239, 58, 137, 52, 32, 225, 99, 55, 68, 149,
      12, 163, 4, 191, 206, 50, 5, 171, 210, 109,
      85, 244, 24, 140, 242, 29, 246, 146, 229, 15,
      83, 46, 91, 112, 251, 179, 129, 193, 67, 40,
      37, 136, 211, 20, 33, 212, 202, 102, 243, 47,
      162, 214, 66, 117, 34, 39, 10, 145, 43, 215,
      178, 167, 154, 138, 42, 165, 13, 224, 105, 89,
      127, 98, 54, 240, 131, 101, 235, 255, 90, 186,
      218, 115, 72, 119, 111, 139, 157, 176, 110, 122,
      81, 182, 199, 84, 21, 141, 177, 175, 160, 73,
      48, 96, 155, 201, 71, 116, 187, 17, 204, 188,
      107, 49, 125, 254, 169, 41, 231, 185, 238, 228,
      65, 173, 97, 247, 245, 223, 77, 216, 104, 232,
      103, 53, 213, 253, 241, 217
    )

    private val encryptedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(9)
      // The first call fills slots from 0 and returns the next free index. The second call appends
      // from that index.
      val count = unpack("\u001d_\u0007P\u000ba ?Y\u0009A&t\u0014QT\u0019", 17, 97, strings, 0)
      unpack("V.q(g.\u0000z<5 `\u000a\u0008f-TRj1~\u001b1DRu\u000e\u000a\u0018=b)\u001dRjm;B:W<TE\u0014v<[\u0001zahs\u0001^]\u000fy\u000e2\u001aB\u0011kch?\u0007~\u0000VD+@Z^PTJ7l&\u001f\u0000Y\u001fn1\u000di\u0014\u000dy\u001bi#g\u000c]V7D'Y\u0015nF+Q9\u0005\u0011\u00c6\u008c\u00ae\u00ed\u0006Fyo\u0012\u00e4\u00c3\u0001d\u0001x\u000dG,\u00a0\u00ad\u0004\u009d\u00f2\u00b0\u009f\u00e9\u0015g\u0081", 109, 41, strings, count)
      encryptedStrings = strings
      decodedStrings = arrayOfNulls(9)
    }

    // Splits a blob into length-prefixed segments and unmasks each of them.
    private fun unpack(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
      // The first segment length is given. After each segment, the character at the next position
      // holds the following segment's length. With firstLength 17, characters 0–16 form segment
      // one, blob[17] gives the next length, and that segment starts at 18.
      var count = start
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        val chars = blob.substring(pos, pos + length).toCharArray()
        var j = 0
        do {
          // Each character is XORed with the blob key XORed with the cycled segment key.
          chars[j] = (chars[j].code xor (key xor SEGMENT_KEYS[j % 7])).toChar()
          j++
        } while (j < chars.size)
        into[count++] = String(chars).intern()
        pos += length
        if (pos >= blob.length) {
          return count
        }
        length = blob[pos].code
      }
    }

    private fun decode(index: Int, key: Int): String {
      // Results are cached per index, so each entry is unmasked at most once.
      decodedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      // The two running keys start from the low and high bytes of key minus the shift, wrapped
      // into 0–255. For key 0xC33A and a shift of 100, even = 58 − 100 + 256 = 214 and odd = 195 −
      // 100 = 95.
      var evenKey = (key and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((key and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Each key is rotated right by 3 within 8 bits, then XORed with the character just
          // decoded, so every output depends on the characters before it at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
