package com.jetbrains.rd.platform.codeWithMe.toolbar

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rd.platform.codeWithMe.toolbar.combobox.CWMPopup
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent
import javax.swing.SwingUtilities

/** Opens the plug-in's popup (the actions of [POPUP_GROUP_ID]) at a toolbar button and keeps the one that is open. */
class ToolbarActionTrackingPopup : Disposable {
  internal var popup: CWMPopup? = null
    private set
  private var position: ((Component) -> Point)? = null

  /** Tracks the popup for the button of [presentation], placed at [position] relative to the button. */
  fun assignTo(presentation: Presentation, position: (Component) -> Point) {
    this.position = position
    presentation.putClientProperty(ToolbarActionTrackingPopup::class.java, this)
  }

  fun show(dataContext: DataContext, component: JComponent) {
    popup?.cancel()
    val group = ActionManager.getInstance().getAction(POPUP_GROUP_ID) as? DefaultActionGroup ?: DefaultActionGroup()
    val shown = CWMPopup(group, dataContext, false, { popup = null }, CWMShowPopupAction.MAX_ROWS_COUNT, false, null)
    popup = shown
    val at = (position ?: { Point(0, it.height) })(component)
    SwingUtilities.convertPointToScreen(at, component)
    shown.show(component, at.x, at.y, true)
  }

  override fun dispose() {
    popup?.cancel()
  }

  companion object {
    const val POPUP_GROUP_ID = "CodeWithMe.PopupGroup"
  }
}
