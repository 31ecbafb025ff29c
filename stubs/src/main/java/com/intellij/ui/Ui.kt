// Stands in for the host platform: colours, component lookups, layered icons and tooltips.
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Point
import javax.swing.Icon

object ColorUtil {
  @JvmStatic fun toHex(color: Color): String = String.format("%02x%02x%02x", color.red, color.green, color.blue)
}

object ComponentUtil {
  @JvmStatic
  fun <T> getParentOfType(type: Class<out T>, component: Component?): T? {
    var current = component
    while (current != null) {
      if (type.isInstance(current)) return type.cast(current)
      current = current.parent
    }
    return null
  }
}

object ExperimentalUI {
  /**
   * Read here from a JVM system property, which is false when unset; the platform reads its own
   * settings instead.
   */
  @JvmStatic fun isNewUI(): Boolean = java.lang.Boolean.getBoolean("ide.experimental.ui")
}

object GotItTooltip {
  /** Points below the left edge of a component. */
  @JvmField val BOTTOM_LEFT: (Component) -> Point = { Point(0, it.height) }
}

class LayeredIcon(layerCount: Int) : Icon {
  private val icons = arrayOfNulls<Icon>(layerCount)
  private val shifts = Array(layerCount) { Point() }

  fun setIcon(icon: Icon?, layer: Int, hShift: Int = 0, vShift: Int = 0) {
    icons[layer] = icon
    shifts[layer] = Point(hShift, vShift)
  }

  fun getIcon(layer: Int): Icon? = icons[layer]

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    icons.forEachIndexed { i, icon -> icon?.paintIcon(c, g, x + shifts[i].x, y + shifts[i].y) }
  }

  override fun getIconWidth() = icons.indices.maxOf { (icons[it]?.iconWidth ?: 0) + shifts[it].x }
  override fun getIconHeight() = icons.indices.maxOf { (icons[it]?.iconHeight ?: 0) + shifts[it].y }
}
