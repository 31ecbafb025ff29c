// Stands in for the host platform: a modal dialog with a north and a centre panel and a row of action buttons.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel

abstract class DialogWrapper(canBeParent: Boolean = true) : Disposable {
  /**
   * The project is ignored here; the platform uses it to choose the dialog's parent window.
   */
  constructor(@Suppress("UNUSED_PARAMETER") project: Project?) : this(true)

  /** The dialog's disposable, disposed when the dialog closes. */
  val disposable: Disposable get() = this
  val window: JDialog = JDialog(null as java.awt.Frame?, true)
  private var exitCode = CANCEL_EXIT_CODE
  var title: String?
    get() = window.title
    set(value) { window.title = value }

  val isOK: Boolean get() = exitCode == OK_EXIT_CODE
  var isOKActionEnabled: Boolean
    get() = okAction.isEnabled
    set(value) { okAction.isEnabled = value }

  protected open val okAction: Action = object : AbstractAction("OK") {
    override fun actionPerformed(e: ActionEvent) = doOKAction()
  }
  protected open val cancelAction: Action = object : AbstractAction("Cancel") {
    override fun actionPerformed(e: ActionEvent) = doCancelAction()
  }

  protected open fun init() {
    val root = JPanel(BorderLayout(8, 8))
    createNorthPanel()?.let { root.add(it, BorderLayout.NORTH) }
    createCenterPanel()?.let { root.add(it, BorderLayout.CENTER) }
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
    for (action in createActions()) {
      val button = JButton(action)
      buttons.add(button)
      if (action.getValue(DEFAULT_ACTION) == true) window.rootPane.defaultButton = button
    }
    root.add(buttons, BorderLayout.SOUTH)
    window.contentPane = root
    window.defaultCloseOperation = JDialog.DO_NOTHING_ON_CLOSE
    window.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent) = doCancelAction()
    })
  }

  protected open fun createNorthPanel(): JComponent? = null
  protected abstract fun createCenterPanel(): JComponent?
  protected open fun createActions(): Array<Action> = arrayOf(okAction, cancelAction)
  open fun getPreferredFocusedComponent(): JComponent? = null

  protected open fun doValidate(): ValidationInfo? = null

  open fun doOKAction() {
    // A problem from doValidate only keeps the dialog open here, with nothing shown; the
    // platform's dialog shows the problem next to its component.
    if (doValidate() == null) close(OK_EXIT_CODE, true)
  }

  open fun doCancelAction() = close(CANCEL_EXIT_CODE, false)

  fun close(exitCode: Int, @Suppress("UNUSED_PARAMETER") isOk: Boolean) {
    this.exitCode = exitCode
    window.dispose()
    Disposer.dispose(this)
  }

  override fun dispose() {}

  open fun getExitCode(): Int = exitCode

  fun repaint() = window.repaint()

  /** Shows the dialog and returns when it is closed. */
  fun show() {
    window.pack()
    window.setLocationRelativeTo(null)
    getPreferredFocusedComponent()?.requestFocusInWindow()
    window.isVisible = true
  }

  fun showAndGet(): Boolean {
    show()
    return isOK
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
    /** The property of the action whose button is the dialog's default button. */
    const val DEFAULT_ACTION = "DefaultAction"
  }
}

class ValidationInfo(val message: String, val component: JComponent? = null)
