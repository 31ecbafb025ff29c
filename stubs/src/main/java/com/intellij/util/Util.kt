// Stands in for the host platform: small utilities of com.intellij.util.
package com.intellij.util

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

fun interface PairFunction<in A, in B, out R> {
  fun `fun`(a: A, b: B): R
}

object IconUtil {
  @JvmStatic
  fun getEmptyIcon(@Suppress("UNUSED_PARAMETER") showSize: Boolean): Icon = colorize(null, null)

  /** An icon of the given one's size filled with the colour. */
  @JvmStatic
  fun colorize(icon: Icon?, color: Color?): Icon = object : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      if (color == null) return
      g.color = color
      g.fillRect(x, y, iconWidth, iconHeight)
    }

    override fun getIconWidth() = icon?.iconWidth ?: 16
    override fun getIconHeight() = icon?.iconHeight ?: 16
  }
}
