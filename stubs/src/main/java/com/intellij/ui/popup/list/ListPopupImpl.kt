// Stands in for the host platform: list popups in their own windows, with a header, a footer and sub-menus.
package com.intellij.ui.popup.list

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultListCellRenderer
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.event.ListSelectionListener

abstract class WizardPopup(val project: Project, val step: PopupStep<*>) : Disposable {
  val content: JPanel = JPanel(BorderLayout())
  var window: JWindow? = null
    private set
  protected lateinit var myChild: WizardPopup
  val child: WizardPopup? get() = if (::myChild.isInitialized) myChild else null
  val isVisible: Boolean get() = window?.isVisible == true

  protected open fun createPopup(parent: WizardPopup, step: PopupStep<*>, parentValue: Any?): WizardPopup =
    ListPopupImpl(project, step as ListPopupStep<*>)

  /** Shows the popup with its top left corner at (x, y) on the screen. */
  fun show(owner: Component, x: Int, y: Int, @Suppress("UNUSED_PARAMETER") considerForcedXY: Boolean) {
    val popupWindow = JWindow(javax.swing.SwingUtilities.getWindowAncestor(owner))
    popupWindow.contentPane = content
    popupWindow.pack()
    popupWindow.setLocation(x, y)
    popupWindow.isVisible = true
    window = popupWindow
  }

  fun showUnderneathOf(component: Component) {
    val location = component.locationOnScreen
    show(component, location.x, location.y + component.height, true)
  }

  /**
   * Both flags are ignored and the window is packed in both directions; the platform packs only
   * the dimensions that are asked for.
   */
  fun pack(@Suppress("UNUSED_PARAMETER") width: Boolean, @Suppress("UNUSED_PARAMETER") height: Boolean) {
    window?.pack()
  }

  fun cancel() = Disposer.dispose(this)

  override fun dispose() {
    child?.let { Disposer.dispose(it) }
    window?.dispose()
  }
}

open class ListPopupImpl(project: Project, step: ListPopupStep<*>) : WizardPopup(project, step) {
  val list: JList<Any?> = JList(step.values.toTypedArray<Any?>())
  val speedSearch = SpeedSearch()
  var headerComponent: JComponent? = null
    @JvmName("header") set(value) {
      field?.let { content.remove(it) }
      field = value
      value?.let { content.add(it, BorderLayout.NORTH) }
    }
  private var footer: JComponent? = null

  init {
    @Suppress("UNCHECKED_CAST")
    val textStep = step as ListPopupStep<Any?>
    list.cellRenderer = object : DefaultListCellRenderer() {
      override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean): Component =
        super.getListCellRendererComponent(list, textStep.getTextFor(value), index, selected, focus)
    }
    list.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val index = list.locationToIndex(e.point)
        // Only mouse clicks choose an item here; the platform's list also chooses on Enter and
        // moves its selection with the keyboard.
        if (index >= 0) choose(textStep.values[index])
      }
    })
    content.add(list, BorderLayout.CENTER)
  }

  /** Chooses a value as a click does: a sub-step opens beside the popup, a final choice closes it. */
  fun choose(value: Any?) {
    @Suppress("UNCHECKED_CAST")
    val next = (step as ListPopupStep<Any?>).onChosen(value, true)
    if (next == null) {
      cancel()
      return
    }
    myChild = createPopup(this, next, value)
    val location = content.locationOnScreen
    myChild.show(content, location.x + content.width + 2, location.y, true)
  }

  fun setHeaderComponent(component: JComponent?) { headerComponent = component }

  fun setFooterComponent(component: JComponent?) {
    footer?.let { content.remove(it) }
    footer = component
    component?.let { content.add(it, BorderLayout.SOUTH) }
  }

  fun addListSelectionListener(listener: ListSelectionListener) = list.addListSelectionListener(listener)

  /**
   * Only a flag here, and typing does not filter the list, unlike the platform's speed search.
   */
  class SpeedSearch {
    var isEnabled = true
  }
}

