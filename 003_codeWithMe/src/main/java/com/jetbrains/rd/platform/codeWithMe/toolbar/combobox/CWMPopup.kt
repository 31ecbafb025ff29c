/*
 * Builds a drop-down popup for an action group that adds a header and a footer tied to the current
 * session. The init block installs the header, disables speed search, and builds a footer with a
 * remaining-time label and, for the host, a button. It subscribes to the session's enabled flag
 * and to the status duration, so the footer updates and the popup repacks when either changes. UI
 * text comes from decodeString, which reads chunks parsed once by the companion and caches each
 * decoded string.
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar.combobox

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.ColorUtil
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.StateActionGroupPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.PositionTracker
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.session.InCodeWithMeSessionStatusService
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.codeWithMe.users.isHost
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.math.abs
import net.miginfocom.swing.MigLayout

/**
 * shouldShowDisabledActions and preselectCondition are kept as properties because init reuses them
 * when it builds steps for header sub-groups.
 */
class CWMPopup(
  group: DefaultActionGroup,
  val dataContext: DataContext,
  private val shouldShowDisabledActions: Boolean,
  onDispose: Runnable,
  maxRows: Int,
  autoSelection: Boolean,
  private val preselectCondition: Condition<AnAction>?,
) : StateActionGroupPopup(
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
), PositionTracker.Client<CWMPopup> {

  // Both services are looked up for the superclass's project, so they must exist when construction
  // runs.
  private val statusService = InCodeWithMeSessionStatusService.getInstance(project)

  private val userManager = UserManager.getInstance(project)

  override fun revalidate(tracker: PositionTracker<CWMPopup>) {
  }

  override fun revalidate() {}

  init {
    // Only the low 32 bits of the literal are kept; this key is passed to every decodeString call
    // in init.
    val stringKey = 103714106088454L.toInt()
    // Sub-steps resolve data from the context of the component stored in dataContext, not from
    // dataContext itself.
    val context: DataContext = DataManager.getInstance().getDataContext(PlatformCoreDataKeys.CONTEXT_COMPONENT.getData(dataContext))
    // The header lives as long as this popup, closes it through cancel(), and builds sub-group
    // steps with the same flags as this popup.
    headerComponent = CWMComboboxHeader(
      project,
      this.createLifetime(),
      { cancel() },
      { subGroup: ActionGroup ->
        PopupFactoryImpl.ActionGroupPopup.createStep(null, subGroup, context, false, true, shouldShowDisabledActions, false,
                                                     preselectCondition, null, null, autoSelection)
      }
    ).view
    speedSearch.isEnabled = false

    val durationStatusLabel = JLabel()
    durationStatusLabel.border = JBUI.Borders.empty(1, 0)
    val buyButton = JButton(CodeWithMePlatformBundle.message(decodeString(-764138100 - 23201, 764138100 + 29118, stringKey)))
    buyButton.addActionListener { }

    // The three MigLayout constraint strings come from decodeString, so the layout is fixed once
    // at construction.
    val buttonPanel = JPanel(
      MigLayout(
        decodeString(-764138100 - 23202, 764138100 + 37789, stringKey),
        decodeString(-764138100 - 23203, 764138100 + 16463, stringKey),
        decodeString(-764138100 - 23204, -764138100 - 29926, stringKey))
    )

    with (buttonPanel) {
      add(durationStatusLabel)
      val me = userManager.me.value
      // Whether the button is added is checked once, at construction. Later visibility changes
      // only affect a button that was added here.
      if (me != null && isHost(me)) {
        add(buyButton)
      }
      border = JBUI.Borders.empty()
      isOpaque = true
    }

    setFooterComponent(buttonPanel)

    // Both subscriptions below are bound to this nested lifetime, so they end with the popup
    // instead of outliving it.
    val nestedLifetime = defineNestedLifetime()

    // The button's visibility follows sessionEnabled. Revalidating the panel makes the layout
    // account for the change.
    val updateBuyButton = {
      buyButton.isVisible = userManager.sessionEnabled.value
      buttonPanel.revalidate()
    }
    // The popup is re-packed so its size fits the footer after the label text or visibility
    // changes.
    val repack = { pack(true, true) }

    userManager.sessionEnabled.view(nestedLifetime) { _, _ ->
      updateBuyButton()
    }

    // A null status hides the label. A non-null Duration is formatted as markup, then the button
    // and the popup size are refreshed.
    statusService.statusProperty.view(nestedLifetime) { _, status ->
      durationStatusLabel.isVisible = status != null
      durationStatusLabel.text = status?.let(::formatDuration)
      updateBuyButton()
      repack()
    }
  }

  @NlsSafe
  fun formatDuration(duration: Duration): String {
    val stringKey = 24960052955081L.toInt()
    val totalSeconds = duration.seconds

    // The sign is dropped here, so a negative duration formats with the same digits as a positive
    // one.
    val absSeconds = abs(totalSeconds)
    val muteColorHex = ColorUtil.toHex(UIUtil.getLabelDisabledForeground())
    // Example: 3725 seconds gives hours 3725 / 3600 = 1.
    val hours = absSeconds / TimeUnit.HOURS.toSeconds(1)
    // The remainder within the hour is divided by 60. For 3725 seconds, 125 / 60 gives 2 minutes.
    val minutes = absSeconds % TimeUnit.HOURS.toSeconds(1) / TimeUnit.MINUTES.toSeconds(1)
    var formattedDuration = String.format(decodeString(1998031080 - 16307, -1998031080 - -7930, stringKey), hours, minutes)
    // This compares only the minutes component, which ranges from 0 to 59. With a threshold of 5,
    // both 0h03m and 1h03m take the error-colour branch.
    if (minutes <= statusService.warningThreshold) {
      val textHex = ColorUtil.toHex(UIUtil.getErrorForeground())
      formattedDuration = decodeString(1998031080 - 16305, 1998031080 - 24070, stringKey) + textHex + "" + formattedDuration +
                          decodeString(1998031080 - 16312, -1998031080 - -5213, stringKey)
    }

    // The bundle message gets the formatted duration and the disabled-label colour as its two
    // arguments.
    val formattedDurationWithCaption = CodeWithMePlatformBundle.message(decodeString(1998031080 - 16311, -1998031080 - -2550, stringKey),
                                                                        formattedDuration, muteColorHex)
    return if (totalSeconds >= 0)
      "$formattedDurationWithCaption"
    else
      "$formattedDurationWithCaption"
  }

  // Opens the sub-menu to the right of this popup, level with the given component.
  fun showHeaderSubMenu(nextStep: ListPopupStep<*>, component: JComponent) {
    // The child popup replaces myChild. Its parent is this popup and its step is the one passed
    // in.
    this.myChild = this.createPopup(this, nextStep, null)
    // The child gets this list's selection listeners, so they also hear selection changes in the
    // child.
    if (this.myChild is ListPopupImpl) {
      for (selectionListener in list.listSelectionListeners) {
        (this.myChild as ListPopupImpl).addListSelectionListener(selectionListener)
      }
    }

    // Component.locationOnScreen needs the component to be showing on screen. Otherwise Swing
    // throws IllegalComponentStateException.
    val firstItemYPos = component.locationOnScreen.y
    val popupContent: JComponent = this.content
    // The child's left edge sits 2 pixels right of this popup's content, and its top is level with
    // the given component.
    this.myChild.show(popupContent, popupContent.locationOnScreen.x + popupContent.width + 2,
                      firstItemYPos,
                      true)
  }

  private companion object {
    /**
     * Within a chunk, the character at position i is XORed with the blob key XORed with
     * CHUNK_MASKS[i % 7].
     */
    private val CHUNK_MASKS = intArrayOf(59, 120, 51, 70, 80, 58, 66)

    private val SUBSTITUTION = intArrayOf(
      233, 139, 164, 158, 119, 17, 62, 93, 117, 26,
      15, 231, 210, 21, 155, 218, 108, 238, 177, 110,
      229, 253, 31, 196, 118, 37, 129, 103, 13, 65,
      63, 240, 179, 168, 111, 185, 178, 11, 220, 221,
      36, 216, 166, 94, 172, 97, 50, 150, 195, 188,
      181, 127, 86, 61, 232, 186, 162, 109, 52, 146,
      133, 246, 252, 68, 241, 100, 205, 206, 114, 209,
      70, 199, 53, 137, 217, 42, 149, 76, 41, 78,
      126, 7, 83, 60, 106, 87, 75, 234, 251, 159,
      243, 79, 51, 198, 2, 96, 16, 33, 59, 84,
      182, 99, 34, 215, 248, 190, 169, 236, 228, 145,
      157, 163, 138, 48, 116, 57, 224, 223, 239, 153,
      74, 161, 121, 102, 214, 22, 9, 95, 171, 244,
      54, 203, 1, 142, 64, 4, 0, 47, 208, 191,
      120, 35, 10, 58, 156, 19, 242, 134, 160, 91,
      167, 148, 211, 25, 39, 20, 89, 49, 105, 200,
      44, 255, 176, 125, 128, 194, 250, 107, 151, 184,
      12, 40, 69, 170, 80, 135, 123, 67, 112, 213,
      92, 101, 29, 143, 235, 130, 27, 14, 141, 175,
      245, 254, 140, 5, 30, 115, 237, 81, 122, 230,
      222, 154, 66, 82, 147, 73, 193, 136, 88, 204,
      38, 113, 18, 131, 207, 249, 201, 3, 28, 187,
      104, 132, 23, 90, 98, 72, 46, 227, 45, 197,
      71, 6, 189, 32, 192, 225, 24, 8, 77, 219,
      124, 144, 247, 202, 173, 85, 152, 43, 226, 165,
      174, 183, 212, 56, 55, 180
    )

    /**
     * Holds up to 20 chunks in the order they are parsed across both blobs. decodeString reads
     * them by slot.
     */
    private val encodedStrings: Array<String?>

    /**
     * This cache is indexed by the same slot as encodedStrings. A null entry means the slot has
     * not been decoded yet.
     */
    private val decodedStrings = arrayOfNulls<String>(20)

    init {
      val strings = arrayOfNulls<String>(20)
      var count = 0
      // Each blob holds length-prefixed chunks; the first chunk of a blob is eight chars long.
      for ((blob, blobKey) in arrayOf("9{)p\u0001>@\u001a\u000b6&\u0018|\u00b0\u00d9r?\u00a1\u008d\u0008" to 96, "+b{qg(X\u0005\u0011\u00f6\u008e\u008d8G~;\u001a\u008b\u00d1,0\u00c5\u0082\u0024\u00246\u0007`\u00c0\u00da\u00ab\u00f6.T\u0016\u00acY[\u00cb\u00e5\u005cL\u00e4b\u0099\u00adT\u00ed\u0097\u001c\u000a\u00a9\u00b9\u00f9\u0014\u00af\u001c\u0001{\u0001,\u0001}\u0001\u0004\u0001\u007f\u0001\u001d\u00013\u0001\u000d\u0001\u0018\u00019\u0010m\u009d\u00a8Rr\u0012A\u00e5\u0082A\u00a1\u00c9~pr6\u0015\u00e4\u00cd\u00a0i\u0014:OM\u0082(Bg\u00e1q\u0017^&\u0090k\u0097\u00e3\u0008~V\u00868\u00f2u\u008b&\u0008\u00e7\u0010\u00a2u\u0080\u00c5\u008f\u000f" to 113)) {
        // After the first chunk, each chunk's length is the code of the single character just
        // before it.
        var chunkLength = 8
        var index = 0
        while (true) {
          val chars = blob.substring(index, index + chunkLength).toCharArray()
          for (i in chars.indices) {
            chars[i] = (chars[i].code xor (blobKey xor CHUNK_MASKS[i % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          index += chunkLength
          // The loop ends once index reaches the end of the blob. The final chunk must therefore
          // end exactly at the blob's end.
          if (index >= blob.length) break
          chunkLength = blob[index].code
          index++
        }
      }
      encodedStrings = strings
    }

    // Decodes a stored string on first use and caches the result.
    fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot is derived from the index and the key, and it must fall within 0 to 19 for both
      // arrays.
      val slot = (index xor key xor 0x4efd) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the first stored character selects an offset from SUBSTITUTION. That
      // offset shifts both running keys.
      val offset = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = seed xor key
      // The even key starts as the low byte of seed XOR key minus the offset, wrapped back into 0
      // to 255.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd key uses the second byte of the same mix, with the same offset and wrap.
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key rotates right by 3 within 8 bits and is mixed with the character just decoded,
          // so each output character depends on the ones before it at even positions.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // The decoded string is stored, so later calls with the same slot return it without decoding
      // again.
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
