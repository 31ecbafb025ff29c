/*
 * Provides an abstract toolbar action whose custom component is a button that opens a tracking
 * popup. The button's icon is a drop-down arrow laid over an access icon that is chosen from the
 * session state reported by UserManager. doUpdate sets text, description or icons depending on the
 * action place, and creates a subscription to sessionEnabled the first time it runs with a project
 * outside one special place. actionPerformed finds the button, either from the presentation or by
 * searching the IDE frame, and asks it to show its popup. Place strings and bundle keys come from
 * packed tables through decipherString, which fills each cache slot once and reuses it afterwards.
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar

import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.actionSystem.ex.TooltipDescriptionProvider
import com.intellij.openapi.actionSystem.ex.TooltipLinkProvider
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.customFrameDecorations.header.toolbar.HeaderToolbarButtonLook
import com.intellij.openapi.wm.impl.headertoolbar.scalePresentationIcons
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.GotItTooltip
import com.intellij.ui.LayeredIcon
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.IconUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.Property
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JComponent

/**
 * Subclasses supply text and description. createCustomComponent copies them into the presentation
 * at every place except one.
 */
abstract class CWMShowPopupAction : CWMAction(), CustomComponentAction, DumbAware, TooltipLinkProvider, TooltipDescriptionProvider {
  /**
   * Null until the first doUpdate with a project outside the special place. It is then true until
   * sessionEnabled first reports true, and false after that.
   */
  private var sessionWasNotInitialized: Property<Boolean>? = null
  /**
   * Supplies the lifetime of the sessionEnabled subscription, so terminating the current lifetime
   * ends that subscription.
   */
  private val lifetimes = SequentialLifetimes(Lifetime.eternal)
  abstract val text: String
  abstract val description: String

  override fun doUpdate(e: AnActionEvent) {
    // Converting the long to Int keeps only its low 32 bits. The result is the key for every
    // actionString lookup in this method.
    val key = 25841925612789L.toInt()
    e.presentation.icon = AllIcons.CodeWithMe.CwmAccess
    // The hovered icon starts out equal to the plain icon, so hovering changes nothing until
    // updateHoveredIcon replaces it.
    e.presentation.hoveredIcon = e.presentation.icon
    // Without a project, only the default icon is set and no subscription is made.
    val project = e.project ?: return
    // At this one place the else branch sets only text and description. At every other place the
    // session state drives the icon instead.
    if (e.place != actionString(892586700 + 15804, -892586700 - 23149, key)) {
      val userManager = UserManager.getInstance(project)
      val initialized = sessionWasNotInitialized
      // On the first update, start in the initializing state and clear it once sessionEnabled
      // reports true. The handler runs under lifetimes.next(), so it can be ended later.
      if (initialized == null) {
        sessionWasNotInitialized = Property(true)
        userManager.sessionEnabled.advise(lifetimes.next()) { enabled ->
          if (sessionWasNotInitialized!!.value == true && enabled) {
            sessionWasNotInitialized!!.set(false)
          }
        }
      } else {
        // After a later update sees that initialization has finished, the subscription has served
        // its purpose, so its lifetime is terminated.
        if (!initialized.value) {
          lifetimes.terminateCurrent()
        }
      }

      // Under the new UI at the experimental-toolbar place, the plain icon set above stays.
      // Everywhere else, updateIcons replaces it with an arrowed version.
      if (!e.place.isExperimentalToolbar()) {
        updateIcons(e.presentation, userManager)
      }
    } else {
      // Each value is a bundle message with another table string appended after it as a suffix.
      e.presentation.text = CodeWithMePlatformBundle.message(actionString(892586700 + 15811, -892586700 - 44745, key)) + actionString(892586700 + 15810, -892586700 - 22002, key)
      e.presentation.description = CodeWithMePlatformBundle.message(actionString(892586700 + 15809, 892586700 + 44638, key)) + actionString(892586700 + 15808, -892586700 - 18944, key)
    }
  }

  /**
   * The cases are tried in order and the first match picks the icon: still initializing, then
   * users present while a JVM system property is true, then sessionEnabled. For example, with
   * initialization finished, users present, the property unset and the session disabled, the
   * result is the off icon.
   */
  private fun updateIcons(presentation: Presentation, userManager: UserManager) {
    val key = 84842318973673L.toInt()
    presentation.icon = when {
      sessionWasNotInitialized!!.value == true -> layeredIconWithArrowDown(AllIcons.CodeWithMe.CwmAccess) // initialization
      !userManager.users.isEmpty() && java.lang.Boolean.getBoolean(actionString(465036360 - 48556, 465036360 - 55656, key)) -> layeredIconWithArrowDown(AllIcons.CodeWithMe.CwmAccessOn)
      userManager.sessionEnabled.value -> layeredIconWithArrowDown(AllIcons.CodeWithMe.CwmAccessOn)
      else -> layeredIconWithArrowDown(AllIcons.CodeWithMe.CwmAccessOff)
    }
    // The hovered icon embeds the current icon, so it has to be rebuilt after every icon change.
    presentation.updateHoveredIcon()
  }

  /**
   * Prefers the button stored on this presentation. If there is none, it falls back to the first
   * widget-place button in the project's frame. If no button is found, nothing happens.
   */
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val showPopupButton = e.presentation.getClientProperty(CustomComponentAction.COMPONENT_KEY) as? CwmShowPopupButton
                          ?: findCurrentShowPopupButton(project)
    showPopupButton?.showPopup(e)
  }

  /**
   * The base icon sits at the origin. The arrow is placed 18 scaled pixels to the right and 7.5
   * scaled pixels down, truncated to Int; at a scale of 2 that is (36, 15).
   */
  private fun layeredIconWithArrowDown(icon: Icon): LayeredIcon {
    val layeredIcon = LayeredIcon(2)
    layeredIcon.setIcon(icon, 0, 0, 0)
    layeredIcon.setIcon(AllIcons.General.ButtonDropTriangle, 1, JBUI.scale(18), JBUIScale.scale(7.5f).toInt())
    return layeredIcon
  }

  /**
   * Stacks the current icon over an empty icon colorized with the theme's hover background, so the
   * hovered state shows that colour behind the icon.
   */
  private fun Presentation.updateHoveredIcon() {
    val hoverBackgroundColor = JBUI.CurrentTheme.ActionButton.hoverBackground()
    val colored = IconUtil.colorize(IconUtil.getEmptyIcon(true), hoverBackgroundColor)
    val layered = LayeredIcon(2)
    layered.setIcon(colored, 0, 0)
    layered.setIcon(icon, 1, 0)
    hoveredIcon = layered
  }

  /**
   * The button is always non-opaque. Its border, look and icon scaling depend on the place and on
   * whether the new UI is active.
   */
  override fun createCustomComponent(presentation: Presentation, place: String): JComponent {
    val key = 54039133751431L.toInt()
    if (place != actionString(144701280 + 60808, -144701280 - 38994, key)) {
      presentation.text = text
      presentation.description = description
    }
    val button = CwmShowPopupButton(this, presentation, place)
    button.isOpaque = false
    // Only in the new UI at this place does the button get no border, the header look and scaled
    // presentation icons. Otherwise it gets an empty border of 1 pixel top and bottom and 2 pixels
    // left and right.
    if (ExperimentalUI.isNewUI() && actionString(144701280 + 60811, 144701280 + 35053, key) == place) {
      button.border = BorderFactory.createEmptyBorder()
      button.setLook(HeaderToolbarButtonLook())
      scalePresentationIcons(presentation)
    } else {
      button.border = BorderFactory.createEmptyBorder(1, 2, 1, 2)
    }
    return button
  }

  /**
   * Both tooltip strings are read once per instance, during construction.
   */
  private val learnMore: String = CodeWithMePlatformBundle.message(actionString(1310306790 - 36341, 1310306790 - 39654, 93736350961564L.toInt()))

  private val learnMoreLink: String = CodeWithMePlatformBundle.message(actionString(1310306790 - 36336, 1310306790 - 39350, 93736350961564L.toInt()))

  /**
   * Ignores owner. Each call builds a new link that opens learnMoreLink in the browser when
   * clicked.
   */
  override fun getTooltipLink(owner: JComponent?): TooltipLinkProvider.TooltipLink? {
    return TooltipLinkProvider.TooltipLink(learnMore) {
      BrowserUtil.browse(learnMoreLink)
    }
  }

  companion object {
    const val MAX_ROWS_COUNT = 30
    /**
     * Minimum size for buttons outside the experimental toolbar. JBUI.size applies the UI scale to
     * it.
     */
    private val DEFAULT_MINIMUM_BUTTON_SIZE: Dimension = JBUI.size(32, 22)

    /**
     * Walks the frame's component tree and returns the first popup button at the widget place. It
     * returns null when the project has no frame or no such button exists.
     */
    fun findCurrentShowPopupButton(project: Project): CwmShowPopupButton? {
      val ideFrame = WindowManager.getInstance().getIdeFrame(project) ?: return null
      return UIUtil.uiTraverser(ideFrame.component)
        .filter(CwmShowPopupButton::class.java)
        .filter { it.place == CWM_TOOLBAR_WIDGET_PLACE }
        .first()
    }

    private fun calcMinSize(place: String): Dimension {
      return if (place.isExperimentalToolbar()) ActionToolbar.EXPERIMENTAL_TOOLBAR_MINIMUM_BUTTON_SIZE else DEFAULT_MINIMUM_BUTTON_SIZE
    }

    /**
     * True only under the new UI, and only for the single place string taken from the companion
     * table.
     */
    private fun String.isExperimentalToolbar() =
      ExperimentalUI.isNewUI() && companionString(-2050721220 + 27478, 2050721220 - 25249, 87786887280795L.toInt()) == this
  }

  /**
   * The minimum size is computed from the place inside the superclass constructor call, because it
   * is a constructor argument.
   */
  class CwmShowPopupButton(val action: CWMShowPopupAction, val presentation: Presentation, val place: String) :
    ActionButton(action, presentation, place, calcMinSize(place)) {
    /**
     * Null between removeNotify and the next addNotify, during which time showPopup does nothing.
     */
    var popup: ToolbarActionTrackingPopup? = null

    init {
      initPopup()
    }

    /**
     * Always creates a fresh popup. The popup is attached to the presentation at the bottom-left
     * anchor except at one place, where it is left unattached.
     */
    private fun initPopup() {
      popup = ToolbarActionTrackingPopup()
      if (place == buttonString(-595451010 + 34016, -595451010 + 46375, 129939345164480L.toInt())) {
        return
      }
      popup?.assignTo(presentation, GotItTooltip.BOTTOM_LEFT)
    }

    override fun actionPerformed(event: AnActionEvent) {
      showPopup(event)
    }

    /**
     * Returns without showing anything unless there is a project whose frame is an IdeFrame.
     */
    fun showPopup(event: AnActionEvent) {
      val project = event.project ?: return
      val frame = WindowManager.getInstance().getFrame(project) as? IdeFrame ?: return
      popup?.show(event.dataContext, this)
    }

    /**
     * Rebuilds the popup when the button is shown again after removeNotify disposed it. The null
     * check prevents replacing the popup that the init block already created.
     */
    override fun addNotify() {
      super.addNotify()
      if (popup != null) return
      initPopup()
    }

    /**
     * Disposes the popup when the button leaves the hierarchy and clears the field, so that
     * addNotify knows to rebuild it.
     */
    override fun removeNotify() {
      super.removeNotify()
      popup?.let { Disposer.dispose(it) }
      popup = null
    }
  }
}

// Enciphered string tables; every entry is deciphered and cached on first use.
private val ACTION_STRINGS: Array<String?> =
  unpackStrings(22, arrayOf("&#\u001d>c_\u00159,f<QJ\u001e", "8\u0019\u0014\u0018LR0\u0016\u001f;\u001dh.#\u000ep<\u0008rP\u000f\u0018}/\u000eT]0\u00017\u0008\u000c\u0001\u00fae\u00db\u0094\u00e0\u0090%2\u00f9\u0089?)3\u00988t\u00be\u000f\u00e5\u00bfde\u00d8Z\u00b7\u005c\u008b\u00cc\u00dd\u00a8\u00bbY\u000d\u00dbE\u00d6\u00c5\u0082bP\u001d\u0095\u009f\u00ec\u0003j\u00fb~%C\u0015\u0005nBU\u0015\u0024V\u00e7\u0086\u00dd\u00ce.(\u00c1L\u00fe\u00cd\u000d\u001f\u001f\u00ca\u008f\u00bc*{\u0086'\u0019\u00e5K\u00c4\u0084\u0007\u0080\u00bf\u0001-\u0001\u0015\u0001=\u0001\u000e\u001d\u000a\u00d2\u00d5\u008b\u0083\u000b\u00f41\u009dP\u0089\u00e4\u0092\u0005\u00d5%\u00c0\u00e3\u0003<\u00f3\u00d4\u00b1\u00b8@\u0002H>\u000d\u0001h\u0001\u000c\u0001\u000a\u0001;\u0001?\u0008:\u00f2<\u001b\u0003[\u00fbi\u000bb\u00197f{\u00fe\u00cf\u008f\u00fa\u0087e\u0012\u0024n\u00e7E\u0091\u00d6\u007f\u0007\u005c\u0098m%p\u00a7~\u0093\u008b\u00f3\u001c:\u0015\u00b8}U[?@\u00ea\u001e\u00bb\u0012\u00ea\u0003m\u0003\u00e0%\u0083\u0094\u00e5\u009e\u00b87\u00d4\u00e9\u00eb\u0003"), intArrayOf(14, 28), intArrayOf(122, 83), intArrayOf(15, 26, 46, 28, 113, 68, 6))
/**
 * One slot per table entry, which decipherString fills the first time that slot is requested.
 */
private val ACTION_STRING_CACHE = arrayOfNulls<String>(22)

private val BUTTON_STRINGS: Array<String?> =
  unpackStrings(8, arrayOf("\u0088%\u009e\u00ea\u00d8\u008c\u000e\u00ea", "Jx26-9\u0010G)\u0001\u0022~"), intArrayOf(8, 12), intArrayOf(75, 48), intArrayOf(66, 120, 104, 64, 45, 61, 24))
private val BUTTON_STRING_CACHE = arrayOfNulls<String>(8)

private val COMPANION_STRINGS: Array<String?> =
  unpackStrings(3, arrayOf("IbcV\u0013Z\u005c\u0001]\u000b\u00d7)\u00dcx\u00b8=\u00f7ow\u00c6\u00cc"), intArrayOf(7), intArrayOf(20), intArrayOf(17, 30, 31, 43, 70, 13, 15))
private val COMPANION_STRING_CACHE = arrayOfNulls<String>(3)

/**
 * A 256-entry table indexed by the low byte of an entry's first character. The chosen value is
 * subtracted from both starting keys in decipherString.
 */
private val ACTION_SUBSTITUTION = intArrayOf(
  172, 248, 185, 238, 84, 193, 183, 130, 227, 226, 37, 221, 184, 70, 101, 62,
  117, 141, 90, 162, 252, 153, 174, 48, 124, 14, 216, 56, 61, 95, 99, 100,
  120, 186, 170, 88, 6, 222, 205, 20, 175, 204, 208, 118, 28, 165, 137, 255,
  53, 23, 239, 179, 128, 201, 159, 242, 195, 231, 166, 39, 26, 245, 87, 63,
  50, 234, 36, 8, 203, 229, 247, 66, 59, 38, 140, 60, 76, 236, 240, 105,
  21, 49, 230, 156, 148, 22, 212, 176, 65, 114, 196, 97, 213, 181, 13, 71,
  138, 94, 139, 160, 177, 75, 158, 189, 17, 225, 199, 220, 254, 123, 143, 85,
  73, 98, 163, 155, 161, 44, 182, 107, 144, 34, 210, 25, 103, 15, 72, 206,
  35, 74, 219, 133, 40, 83, 68, 251, 47, 111, 92, 119, 152, 106, 224, 32,
  4, 104, 108, 211, 232, 191, 136, 125, 86, 82, 91, 7, 5, 10, 241, 52,
  173, 178, 154, 243, 45, 80, 1, 147, 253, 78, 9, 96, 190, 188, 131, 42,
  217, 19, 58, 2, 145, 135, 30, 157, 164, 169, 150, 202, 11, 209, 246, 112,
  81, 89, 115, 168, 43, 126, 215, 0, 250, 102, 122, 132, 194, 151, 69, 207,
  187, 198, 129, 67, 77, 3, 18, 55, 110, 167, 192, 214, 54, 180, 197, 149,
  109, 29, 171, 113, 12, 93, 237, 134, 116, 33, 46, 64, 57, 146, 223, 235,
  142, 244, 41, 79, 16, 27, 233, 24, 121, 127, 218, 200, 249, 51, 31, 228
)

private val BUTTON_SUBSTITUTION = intArrayOf(
  41, 18, 112, 64, 66, 181, 175, 221, 17, 98, 89, 160, 90, 152, 29, 87,
  27, 190, 32, 138, 163, 101, 229, 121, 91, 233, 82, 156, 40, 44, 210, 246,
  4, 215, 174, 7, 237, 154, 36, 104, 178, 176, 234, 202, 166, 8, 207, 183,
  86, 77, 217, 172, 149, 35, 96, 118, 255, 186, 199, 43, 95, 254, 155, 48,
  110, 70, 191, 19, 0, 12, 76, 193, 250, 26, 219, 62, 75, 24, 45, 122,
  73, 88, 47, 208, 189, 201, 83, 252, 161, 78, 124, 228, 170, 150, 58, 72,
  148, 53, 245, 60, 200, 25, 225, 235, 145, 49, 236, 146, 204, 79, 244, 113,
  109, 184, 240, 114, 46, 11, 195, 129, 13, 211, 117, 6, 135, 50, 209, 55,
  81, 153, 39, 242, 180, 206, 140, 249, 142, 238, 239, 15, 14, 212, 31, 38,
  251, 34, 222, 232, 127, 141, 226, 65, 198, 99, 126, 144, 134, 247, 92, 187,
  68, 213, 216, 106, 125, 139, 74, 119, 130, 151, 84, 123, 133, 137, 164, 105,
  51, 243, 162, 218, 197, 188, 132, 248, 5, 223, 54, 21, 80, 192, 94, 185,
  136, 116, 147, 33, 57, 10, 241, 97, 196, 231, 100, 224, 143, 42, 85, 227,
  61, 120, 182, 253, 111, 103, 30, 167, 220, 159, 37, 173, 205, 230, 203, 67,
  20, 131, 69, 171, 63, 214, 179, 107, 23, 1, 22, 2, 165, 115, 9, 71,
  108, 52, 56, 194, 158, 3, 168, 169, 59, 157, 128, 28, 16, 93, 102, 177
)

private val COMPANION_SUBSTITUTION = intArrayOf(
  186, 233, 24, 110, 23, 61, 154, 168, 8, 145, 236, 178, 200, 170, 225, 174,
  214, 164, 141, 68, 124, 206, 116, 90, 183, 44, 222, 153, 208, 0, 195, 136,
  213, 232, 43, 54, 91, 171, 254, 112, 59, 148, 193, 65, 37, 17, 223, 123,
  56, 94, 78, 246, 163, 160, 192, 152, 188, 9, 102, 250, 125, 167, 72, 201,
  187, 50, 92, 229, 247, 30, 28, 209, 66, 176, 31, 12, 212, 117, 111, 45,
  49, 239, 146, 252, 135, 46, 198, 107, 181, 2, 85, 132, 58, 93, 120, 34,
  13, 226, 73, 127, 134, 27, 71, 16, 79, 240, 62, 89, 122, 216, 74, 7,
  67, 108, 106, 204, 179, 197, 138, 162, 217, 126, 133, 11, 100, 231, 215, 26,
  63, 129, 18, 22, 157, 55, 99, 109, 137, 202, 151, 88, 101, 244, 75, 6,
  80, 143, 165, 81, 210, 166, 142, 169, 203, 190, 60, 207, 83, 253, 175, 184,
  87, 15, 158, 114, 104, 180, 51, 64, 128, 185, 139, 118, 196, 241, 227, 53,
  248, 33, 77, 96, 245, 35, 57, 21, 191, 119, 95, 255, 243, 230, 1, 10,
  237, 220, 29, 182, 131, 38, 84, 172, 251, 36, 103, 234, 52, 149, 199, 32,
  219, 218, 25, 238, 69, 19, 173, 147, 41, 115, 82, 249, 205, 121, 39, 76,
  242, 3, 70, 98, 5, 194, 144, 14, 177, 155, 159, 47, 161, 221, 156, 228,
  20, 40, 48, 235, 113, 4, 224, 140, 130, 97, 150, 105, 86, 211, 189, 42
)

/**
 * The selector and key combine with the fixed mask to choose the slot. The seed and key combine to
 * give the starting keys.
 */
private fun actionString(selector: Int, seed: Int, key: Int): String =
  decipherString(ACTION_STRINGS, ACTION_STRING_CACHE, 0xffffec7e.toInt(), ACTION_SUBSTITUTION, selector, seed, key)

private fun buttonString(selector: Int, seed: Int, key: Int): String =
  decipherString(BUTTON_STRINGS, BUTTON_STRING_CACHE, 0x609e, BUTTON_SUBSTITUTION, selector, seed, key)

private fun companionString(selector: Int, seed: Int, key: Int): String =
  decipherString(COMPANION_STRINGS, COMPANION_STRING_CACHE, 0xffff9d0b.toInt(), COMPANION_SUBSTITUTION, selector, seed, key)

// Each blob is a run of chunks; the first chunk's length is given, every later chunk is prefixed by its length.
private fun unpackStrings(count: Int, blobs: Array<String>, firstLengths: IntArray, keys: IntArray, mask: IntArray): Array<String?> {
  // The next counter runs across all blobs, so entries are numbered in blob order and count must
  // cover every chunk.
  val strings = arrayOfNulls<String>(count)
  var next = 0
  for (blob in blobs.indices) {
    val source = blobs[blob]
    var offset = 0
    // The first chunk's length comes from firstLengths. For example, the first action blob begins
    // with a 14-character chunk.
    var length = firstLengths[blob]
    while (true) {
      val chars = source.substring(offset, offset + length).toCharArray()
      var position = 0
      do {
        // Each character is XORed with the blob's key and the mask entry at its position modulo
        // the mask length of 7, so position 9 uses mask[2]. Because this is a do-while loop, it
        // runs at least once, so every chunk must be non-empty.
        chars[position] = (chars[position].code xor (keys[blob] xor mask[position % mask.size])).toChar()
        position++
      } while (position < chars.size)
      strings[next++] = String(chars).intern()
      offset += length
      // Unpacking stops when a chunk ends exactly at the blob's end. Otherwise the next
      // character's code gives the following chunk's length and is skipped.
      if (offset >= source.length) break
      length = source[offset].code
      offset++
    }
  }
  return strings
}

// Even and odd characters each use their own rolling key, both derived from seed and key.
private fun decipherString(
  encoded: Array<String?>,
  cache: Array<String?>,
  indexMask: Int,
  substitution: IntArray,
  selector: Int,
  seed: Int,
  key: Int
): String {
  // Only the low 16 bits choose the slot, and the slot must fall inside the table. For example, a
  // combined value of 0x12340005 gives slot 5.
  val slot = (selector xor key xor indexMask) and 0xffff
  if (cache[slot] == null) {
    val chars = encoded[slot]!!.toCharArray()
    // The shift is looked up by the low byte of the first character while it is still encoded.
    val shift = substitution[chars[0].code and 0xff]
    val mixed = seed xor key
    // The even-position key starts at the low byte of seed xor key minus the shift, wrapped into
    // 0..255. A low byte of 10 with a shift of 30 gives 236.
    var even = (mixed and 0xff) - shift
    if (even < 0) {
      even += 256
    }
    // The odd-position key is built the same way from bits 8 to 15 of seed xor key.
    var odd = ((mixed and 0xffff) ushr 8) - shift
    if (odd < 0) {
      odd += 256
    }
    for (position in chars.indices) {
      if (position % 2 == 0) {
        chars[position] = (chars[position].code xor even).toChar()
        // After each character, the key is rotated right by 3 bits within one byte and then XORed
        // with the decoded character. A key of 1 rotates to 32, so each output depends on every
        // earlier output of the same parity.
        even = (((even ushr 3) or (even shl 5)) xor chars[position].code) and 0xff
      } else {
        chars[position] = (chars[position].code xor odd).toChar()
        odd = (((odd ushr 3) or (odd shl 5)) xor chars[position].code) and 0xff
      }
    }
    // The result is interned and cached so that later calls for this slot skip deciphering. The
    // table entry itself stays encoded.
    cache[slot] = String(chars).intern()
  }
  return cache[slot]!!
}
