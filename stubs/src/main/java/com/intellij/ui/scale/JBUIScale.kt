// Stands in for the host platform: UI scaling (the stand-in does not scale).
package com.intellij.ui.scale

object JBUIScale {
  @JvmStatic fun scale(value: Float): Float = value
  @JvmStatic fun scale(value: Int): Int = value
}
