// Stands in for the host platform: a combo box and a validator that shows a component's problem on it.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import java.awt.Color
import java.util.function.Supplier
import javax.swing.BorderFactory
import javax.swing.ComboBoxModel
import javax.swing.JComboBox
import javax.swing.JComponent

class ComboBox<E>(model: ComboBoxModel<E>, width: Int) : JComboBox<E>(model) {
  init {
    prototypeDisplayValue = null
    preferredSize = preferredSize.apply { this.width = maxOf(this.width, width) }
  }

  @Suppress("UNCHECKED_CAST")
  val item: E get() = selectedItem as E
}

/** Validates a component: shows the problem as its tooltip and border, and disables the dialog's OK while there is one. */
class ComponentValidator(private val parent: Disposable) {
  private var validator: Supplier<ValidationInfo?>? = null
  private var component: JComponent? = null
  private var normalBorder: javax.swing.border.Border? = null
  var validationInfo: ValidationInfo? = null
    private set

  fun withValidator(validator: Supplier<ValidationInfo?>) = apply { this.validator = validator }

  fun installOn(component: JComponent) = apply {
    this.component = component
    normalBorder = component.border
    component.putClientProperty(ComponentValidator::class.java, this)
  }

  fun revalidate() {
    val info = validator?.get()
    validationInfo = info
    component?.toolTipText = info?.message
    component?.border = if (info == null) normalBorder else BorderFactory.createLineBorder(Color.RED)
    (parent as? DialogWrapper)?.isOKActionEnabled = info == null
  }

  companion object {
    @JvmStatic
    fun getInstance(component: JComponent): ComponentValidator? = component.getClientProperty(ComponentValidator::class.java) as? ComponentValidator
  }
}
