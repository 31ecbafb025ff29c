/*
 * Shows an action group as a popup with a header of its own and a footer that shows the remaining
 * session time and, for the host, a button. The constructor connects the header's callbacks so
 * they close this popup or open a sub-menu beside it. It also subscribes the footer to the user
 * manager's session flag and to the status service's time-left property, both under a lifetime
 * nested in the popup's own. formatDuration turns the remaining time into footer text and colors
 * it when the minutes are at or below the service's warning threshold. The UI text comes from a
 * companion string table that is unpacked once and decoded one entry at a time.
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar.combobox

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.ColorUtil
import com.intellij.ui.popup.PopupFactoryImpl.ActionGroupPopup
import com.intellij.ui.popup.StateActionGroupPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.PositionTracker
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.files.CodeWithMeStatusService
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.codeWithMe.users.isHost
import net.miginfocom.swing.MigLayout
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.math.absoluteValue

/**
 * The superclass gets an empty title, the given group, data context and limits, and a lambda that
 * always yields null.
 */
internal class CWMPopup(
  group: DefaultActionGroup,
  val dataContext: DataContext,
  private val shouldShowDisabledActions: Boolean,
  onDispose: Runnable,
  maxRows: Int,
  autoSelection: Boolean,
  private val preselectCondition: Condition<AnAction>?,
): StateActionGroupPopup(
     "",
     group,
     dataContext,
     false,
     true,
     shouldShowDisabledActions,
     false,
     onDispose,
     maxRows,
     preselectCondition,
     null,
     autoSelection,
     { null }
   ),

   PositionTracker.Client<CWMPopup> {
  // These are declared before the init block because Kotlin runs property initializers and init
  // blocks in textual order, and init reads both.
  private val statusService: CodeWithMeStatusService = CodeWithMeStatusService.getInstance(project)
  private val userManager = UserManager.getInstance(project)

  init {
    val stringKey = 4198185258868L.toInt()
    // Sub-menu steps use a context rebuilt from the component stored under CONTEXT_COMPONENT, not
    // the popup's dataContext itself.
    val context = DataManager.getInstance().getDataContext(PlatformCoreDataKeys.CONTEXT_COMPONENT.getData(dataContext))
    // The header lives on a lifetime tied to this popup. Its second callback receives a group and
    // the header component that was used, and builds a step with the same display flags as this
    // popup.
    setHeaderComponent(CWMComboboxHeader(
      project,
      this.createLifetime(),
      { cancel() },
      { (group, component) ->
        val step = ActionGroupPopup.createStep(null, group, context, false, true, shouldShowDisabledActions, false,
                                               preselectCondition, null, null, autoSelection)
        showHeaderSubMenu(step, component)
      }
    ).view)

    speedSearch.isEnabled = false
    val footerCollaborationLabel = JLabel().apply {
      border = JBUI.Borders.empty(1, 0)
    }
    // The button label is a bundle key taken from the companion table.
    val buyButton = JButton(CodeWithMePlatformBundle.message(decryptString(2002221483, -2002219742, stringKey))).apply {
      addActionListener { }
    }
    // All three MigLayout constraint strings come from the table.
    val bottomComponent = JPanel(MigLayout(decryptString(2002221482, 2002199094, stringKey),
                                           decryptString(2002221481, -2002216658, stringKey),
                                           decryptString(2002221480, 2002212446, stringKey))).apply {
      add(footerCollaborationLabel)
      // The button is added only when the current user is known and is host. If me is null it is
      // never added, so the later visibility toggle has no effect.
      val me = userManager.me.value
      if (me?.isHost() == true) {
        add(buyButton)
      }
      border = JBUI.Borders.empty()
      isOpaque = true
      background = EditorColorsManager.getInstance().globalScheme.getColor(EditorColors.NOTIFICATION_BACKGROUND)
                   ?: UIUtil.getToolTipBackground()
    }
    setFooterComponent(bottomComponent)

    // The subscriptions below end together with the popup through this nested lifetime.
    val lifetimeDefinition = this.defineNestedLifetime()
    // The whole footer is hidden while the session is disabled. Host status is read again on each
    // call.
    val updateFooter = {
      bottomComponent.isVisible = userManager.sessionEnabled.value
      buyButton.isVisible = userManager.me.value?.isHost() == true
    }

    userManager.sessionEnabled.view(lifetimeDefinition) { _, _ ->
      updateFooter()
    }
    // Each new time-left value rewrites the label first and then refreshes visibility.
    statusService.timeLeft().view(lifetimeDefinition) { _, timeLeft ->
      footerCollaborationLabel.text = formatDuration(timeLeft)
      updateFooter()
    }
  }

  @NlsSafe
  fun formatDuration(duration: Duration): String {
    val stringKey = 98896271596073L.toInt()
    // This is the hex form of the disabled label color, passed as the second message argument.
    val colorStart = "" + ColorUtil.toHex(UIUtil.getLabelDisabledForeground())
    var seconds = duration.seconds.absoluteValue
    val hours = seconds / TimeUnit.HOURS.toSeconds(1)
    seconds %= TimeUnit.HOURS.toSeconds(1)
    val minutes = seconds / TimeUnit.MINUTES.toSeconds(1)
    var durationText = String.format(decryptString(354643175, -354618667, stringKey), hours, minutes)
    // Only the minutes remainder is compared, not the hours. So 1 h 02 m with a threshold of 5
    // gets colored, because 2 ≤ 5.
    if (minutes <= statusService.warningThresholdMinutes()) {
      // The text is wrapped with a table prefix and suffix around the hex of the error foreground.
      durationText = decryptString(354643173, -354647503, stringKey) + ColorUtil.toHex(UIUtil.getErrorForeground()) + "" +
                     durationText + decryptString(354643170, -354626652, stringKey)
    }
    val result = CodeWithMePlatformBundle.message(decryptString(354643171, -354616303, stringKey), durationText, colorStart)
    return if (duration.isNegative) "" + result else result
  }

  // Opens the sub-menu to the right of this popup, level with the header component.
  private fun showHeaderSubMenu(nextStep: ListPopupStep<*>, component: JComponent) {
    // The new popup becomes myChild. This list's selection listeners are copied onto it, so
    // selections in the sub-menu reach the same listeners.
    myChild = createPopup(this, nextStep, null)
    if (myChild is ListPopupImpl) {
      for (listSelectionListener in list.listSelectionListeners) {
        (myChild as ListPopupImpl).addListSelectionListener(listSelectionListener)
      }
    }
    val popupContent: JComponent = content

    // The sub-menu opens two pixels past the right edge of the popup content, with its top level
    // with the header component.
    val x: Int = popupContent.locationOnScreen.x + popupContent.width + 2

    val y: Int = component.locationOnScreen.y

    myChild.show(popupContent, x, y, true)
  }

  override fun revalidate() {
  }

  override fun revalidate(tracker: PositionTracker<CWMPopup>) {
  }

  companion object {
    /**
     * There are seven entries, which matches the i % 7 index in the unpacking loop.
     */
    private val CHAR_KEYS = intArrayOf(1, 69, 75, 87, 87, 61, 18)

    /**
     * The table is indexed by the low byte of a character, so it needs all 256 entries.
     */
    private val KEY_SHIFTS = intArrayOf(
      146, 57, 147, 29, 109, 154, 42, 220, 200, 34,
      99, 155, 30, 0, 243, 21, 173, 45, 197, 83,
      121, 2, 138, 95, 96, 225, 192, 187, 111, 206,
      189, 101, 19, 204, 119, 143, 14, 129, 221, 114,
      89, 36, 247, 120, 160, 177, 103, 33, 124, 50,
      40, 122, 179, 199, 216, 69, 237, 64, 24, 222,
      214, 141, 110, 135, 26, 151, 112, 32, 16, 51,
      215, 251, 213, 252, 240, 100, 196, 157, 106, 185,
      176, 52, 104, 201, 41, 43, 18, 7, 20, 81,
      65, 108, 194, 8, 78, 162, 249, 77, 133, 66,
      105, 31, 219, 15, 139, 9, 71, 188, 87, 150,
      88, 17, 182, 55, 74, 79, 61, 67, 198, 205,
      102, 169, 140, 39, 85, 132, 202, 27, 228, 82,
      38, 254, 144, 175, 22, 92, 86, 93, 76, 224,
      231, 73, 250, 37, 1, 94, 153, 11, 234, 183,
      253, 207, 186, 149, 58, 238, 181, 209, 218, 72,
      97, 12, 167, 230, 5, 84, 255, 137, 244, 48,
      152, 245, 212, 126, 62, 60, 4, 241, 134, 208,
      172, 35, 184, 117, 210, 142, 236, 248, 174, 107,
      113, 180, 223, 68, 49, 70, 75, 28, 246, 10,
      123, 59, 3, 47, 63, 25, 156, 193, 127, 6,
      190, 168, 165, 171, 226, 128, 242, 158, 235, 178,
      56, 90, 46, 53, 159, 13, 239, 233, 115, 125,
      229, 170, 227, 217, 232, 145, 166, 116, 54, 161,
      98, 44, 118, 148, 191, 91, 211, 136, 164, 163,
      80, 130, 203, 195, 23, 131
    )

    /**
     * encryptedStrings is filled once in init. decryptedStrings has the same size and fills
     * lazily.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Unpacks two length-prefixed chunk lists into the table read by decryptString.
    init {
      // The two passes together must yield at most 21 chunks, or the writes below overrun the
      // array.
      val strings = arrayOfNulls<String>(21)
      var count = 0
      var data = "3KRQRZ<\u0022\u000bR\u00e3\u0019\u00c0*\u00d9#W\u000e\u000d\u00f9"
      var length = data.length
      var chunkLength = 8
      // Starting at -1 lets offset++ skip the length character in front of each chunk. The first
      // chunk covers 0..7, index 8 holds the next length, and the next chunk starts at 9.
      var offset = -1
      var chunkKey = 84
      var lastPart = false
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var i = 0
        do {
          // Each character is XORed with chunkKey combined with the key for its position.
          chars[i] = (chars[i].code xor (chunkKey xor CHAR_KEYS[i % 7])).toChar()
          i++
        } while (i < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // While data remains, the character at offset gives the next chunk's length.
        if (offset < length) {
          chunkLength = data[offset].code
          continue
        }
        if (lastPart) {
          break
        }
        // The second pass resets the state with new data, a first length of 6, and key 86. Because
        // lastPart is now set, running out of data ends the loop.
        data = "!\u007f%wK[\u0011\u009c\u009d</\u00baz\u00f7\u0083\u00e6\u001e\u00f4\u00028\u00b7\u0082v\u001e\u0007p+\u0024\u00a3\u00e2\u00c9\u00a5\u0016\u0001\u00e8\u00d9\u0089\u0097\u008f\u008eO\u008f\u00e8u7\u0002\u00ca\u00f8U\u00c9'>!\u0024\u00a3\u0001\u001c\u0001\u000e\u0001 \u0001\u0004\u0001\u001e\u00015\u00015\u0001\u0010\u0001a\u0001\u0011\u0010\u00de\u0019\u0022\u00b7\u00e8Ha\u00b7r\u00f7\u00ca\u00d4\u00f5\u00a0\u001a\u00d8\u0015J\u00e2\u0089\u00f9\u00fa\u00ce\u00e1\u00ca\u00a3\u0024\u0013--K\u0097\u00ed\u00ca\u0093=\u0011Z\u0008q\u008d\u009b6\u009aR\u00f5\u00db\u0008\u00ba\u00d5\u00f5\u00b8\u00a1\u009a\u00d8\u00fd"
        length = data.length
        chunkLength = 6
        offset = -1
        chunkKey = 86
        lastPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(21)
    }

    // Decrypts and caches one entry of the string table.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept. The slot must fall below 21 or the lookups below throw.
      val slot = (index xor key xor 0x36cf) and 0xffff
      val cached = decryptedStrings[slot]
      if (cached != null) {
        return cached
      }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The first stored character's low byte selects the shift from KEY_SHIFTS.
      val shift = KEY_SHIFTS[chars[0].code and 0xff]
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - shift
      // This wraps into 0..255. For example, a low byte of 10 minus a shift of 30 gives -20, which
      // becomes 236.
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions keep separate running keys. After each character its key is rotated
      // right by 3 within 8 bits and XORed with the decoded character, so each output depends on
      // all earlier characters of the same parity.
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
      val decrypted = String(chars).intern()
      // Later calls for the same slot return this cached string without decoding again.
      decryptedStrings[slot] = decrypted
      return decrypted
    }
  }
}
