/*
 * Changes to the marked component or to the state each post show to the Swing thread, which reads
 * both current values there. show swaps the marked component's border for one in the state's
 * colour, keeping the old border to put back when the mark moves or the state turns NONE. It also
 * puts the label in the root pane's popup layer at the component's top right corner.
 */
package com.jetbrains.rd.platform.codeWithMe.control.following

import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JLayeredPane
import javax.swing.SwingUtilities
import javax.swing.border.Border

/**
 * Shows the follow state on the component that [markedComponent] holds: a border in the state's colour and, at its
 * top right corner, a pane that names the state and the users; the pane goes when the component does.
 */
class StatePaneController(private val userManager: UserManager, private val state: Property<State>,
                          private val borderWidth: () -> Int, private val markedComponent: Property<JComponent?>) {
  val pane = JLabel().apply {
    isOpaque = true
    foreground = Color.WHITE
    border = BorderFactory.createEmptyBorder(2, 6, 2, 6)
  }
  var component: JComponent? = null
    private set
  /**
   * Saved only when the marked component changes, so repeated calls on the same component never
   * save the coloured border in its place.
   */
  private var savedBorder: Border? = null

  init {
    markedComponent.advise(Lifetime.Eternal) { SwingUtilities.invokeLater { show(markedComponent.value) } }
    state.advise(Lifetime.Eternal) { SwingUtilities.invokeLater { show(markedComponent.value) } }
  }

  private fun show(target: JComponent?) {
    val shown = target?.takeIf { state.value != State.NONE }
    if (shown != component) {
      component?.let { it.border = savedBorder }
      pane.parent?.let { it.remove(pane); it.repaint() }
      component = shown
      savedBorder = shown?.border
    }
    val current = component ?: return
    val color = if (state.value == State.FULL_SYNC || state.value == State.FULL_SYNC_STOPPED) FULL_SYNC_COLOR else FOLLOW_COLOR
    current.border = BorderFactory.createMatteBorder(borderWidth(), borderWidth(), borderWidth(), borderWidth(), color)
    val layered = SwingUtilities.getRootPane(current)?.layeredPane ?: return
    if (pane.parent != layered) layered.add(pane, JLayeredPane.POPUP_LAYER)
    // The lead's name when there is a lead, otherwise the followers' names joined with commas.
    val users = (userManager.lead.value?.let { listOf(it) } ?: userManager.followers).joinToString { it.name }
    pane.text = CodeWithMePlatformBundle.message("follow.state.${state.value.name}", users)
    pane.background = color
    pane.size = pane.preferredSize
    // With the corner mapped to (500, 50) and a pane 120 wide, the pane goes to (380, 50), so its
    // right edge lies on the component's right edge.
    val corner = SwingUtilities.convertPoint(current, current.width, 0, layered)
    pane.setLocation(corner.x - pane.width, corner.y)
    layered.repaint()
  }

  private companion object {
    val FOLLOW_COLOR = Color(0x35, 0x74, 0xF0)
    val FULL_SYNC_COLOR = Color(0xE0, 0x7B, 0x00)
  }
}
