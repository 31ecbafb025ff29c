// Stands in for the host platform: document listeners and an enum combo box model.
package com.intellij.ui

import javax.swing.DefaultComboBoxModel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

abstract class DocumentAdapter : DocumentListener {
  protected abstract fun textChanged(e: DocumentEvent)
  override fun insertUpdate(e: DocumentEvent) = textChanged(e)
  override fun removeUpdate(e: DocumentEvent) = textChanged(e)
  override fun changedUpdate(e: DocumentEvent) = textChanged(e)
}

class EnumComboBoxModel<E : Enum<E>>(enumClass: Class<E>) : DefaultComboBoxModel<E>(enumClass.enumConstants)
