// Stands in for the host platform: the platform's icons, drawn as plain shapes.
package com.intellij.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class ShapeIcon(val name: String, private val color: Color, private val size: Int = 16, private val triangle: Boolean = false) : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    g.color = color
    if (triangle) g.fillPolygon(intArrayOf(x, x + size, x + size / 2), intArrayOf(y, y, y + size / 2), 3)
    else g.fillOval(x + 1, y + 1, size - 2, size - 2)
  }

  override fun getIconWidth() = size
  override fun getIconHeight() = if (triangle) size / 2 else size
  override fun toString() = name
}

/**
 * The platform's AllIcons load each icon from an image resource. In this stub every icon is a
 * ShapeIcon painted in code: a filled circle, or for ButtonDropTriangle an 8-pixel triangle 4
 * pixels tall. Its toString is just the field name.
 */
object AllIcons {
  object CodeWithMe {
    @JvmField val CwmAccess: Icon = ShapeIcon("CwmAccess", Color.GRAY)
    @JvmField val CwmAccessOn: Icon = ShapeIcon("CwmAccessOn", Color(0x3F, 0xA3, 0x4D))
    @JvmField val CwmAccessOff: Icon = ShapeIcon("CwmAccessOff", Color(0xC9, 0x4F, 0x4F))
  }

  object General {
    @JvmField val ButtonDropTriangle: Icon = ShapeIcon("ButtonDropTriangle", Color.DARK_GRAY, 8, true)
  }
}
