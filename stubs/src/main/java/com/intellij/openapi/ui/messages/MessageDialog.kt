// Stands in for the host platform: a dialog with an icon, a message and one button per option.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.ui.DialogWrapper
import java.awt.BorderLayout
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

open class MessageDialog : DialogWrapper() {
  protected var myMessage: String? = null
  protected var myOptions: Array<String> = emptyArray()
  protected var myDefaultOptionIndex = -1
  protected var myFocusedOptionIndex = -1
  protected var myIcon: Icon? = null
  protected var helpId: String? = null

  protected fun _init(title: String?, message: String?, options: Array<String>, defaultOptionIndex: Int, focusedOptionIndex: Int,
                      icon: Icon?, @Suppress("UNUSED_PARAMETER") doNotAskOption: Any?, helpId: String?) {
    this.title = title
    myMessage = message
    myOptions = options
    myDefaultOptionIndex = defaultOptionIndex
    myFocusedOptionIndex = focusedOptionIndex
    myIcon = icon
    this.helpId = helpId
    init()
  }

  protected fun createIconPanel(): JPanel = JPanel(BorderLayout(12, 0)).apply { add(JLabel(myIcon), BorderLayout.WEST) }

  protected fun createMessagePanel(): JPanel = JPanel(BorderLayout(0, 8)).apply { add(JLabel(myMessage), BorderLayout.CENTER) }

  override fun createNorthPanel(): JComponent? = createIconPanel().apply { add(createMessagePanel(), BorderLayout.CENTER) }

  override fun createCenterPanel(): JComponent? = null

  /**
   * Neither the default nor the focused option index marks a button here; the platform's message
   * dialog makes the one the default button and focuses the other.
   */
  override fun createActions(): Array<Action> = Array(myOptions.size) { i ->
    object : AbstractAction(myOptions[i]) {
      override fun actionPerformed(e: ActionEvent) = close(i, i == myDefaultOptionIndex)
    }
  }

  override fun getPreferredFocusedComponent(): JComponent? = null
}
