// Stands in for the host platform: a text editor over a Swing text area.
package com.intellij.openapi.editor

import javax.swing.JComponent

interface Editor {
  val component: JComponent
  val contentComponent: JComponent
}
