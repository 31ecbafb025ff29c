// Stands in for the host platform: the platform's label and text field.
package com.intellij.ui.components

import javax.swing.JLabel
import javax.swing.JTextField

open class JBLabel(text: String = "") : JLabel(text)

open class JBTextField(text: String = "") : JTextField(text, 12)
