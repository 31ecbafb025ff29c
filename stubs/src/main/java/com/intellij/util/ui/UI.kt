// Stands in for the host platform: UI utilities, scaling, theme colours and position trackers.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import javax.swing.Action
import javax.swing.UIManager
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

object UIUtil {
  @JvmStatic fun replaceMnemonicAmpersand(text: String): String = text.replace("&", "")

  @JvmStatic
  fun assignMnemonic(text: String, action: Action) {
    val index = text.indexOf('&')
    if (index >= 0 && index + 1 < text.length) action.putValue(Action.MNEMONIC_KEY, text[index + 1].uppercaseChar().code)
  }

  @JvmStatic fun getLabelDisabledForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY
  /**
   * A fixed colour here; the platform takes it from the current theme.
   */
  @JvmStatic fun getErrorForeground(): Color = Color(0xC7, 0x22, 0x2D)
  @JvmStatic fun getToolTipBackground(): Color = UIManager.getColor("ToolTip.background") ?: Color(0xF7, 0xF7, 0xF7)

  @JvmStatic fun uiTraverser(root: Component?): UiTraverser<Component> = UiTraverser(generateSequence(listOfNotNull(root)) { level ->
    level.flatMap { (it as? Container)?.components?.asList().orEmpty() }.ifEmpty { null }
  }.flatten())

  class UiTraverser<T>(private val items: Sequence<T>) {
    fun <R> filter(type: Class<R>): UiTraverser<R> = UiTraverser(items.filter { type.isInstance(it) }.map { type.cast(it) })
    fun filter(condition: (T) -> Boolean): UiTraverser<T> = UiTraverser(items.filter(condition))
    fun first(): T? = items.firstOrNull()
  }
}

object JBUI {
  /**
   * Returns the value unchanged; the platform multiplies it by the UI scale factor.
   */
  @JvmStatic fun scale(value: Int): Int = value
  @JvmStatic fun size(width: Int, height: Int) = Dimension(width, height)

  /**
   * These borders are not scaled here; the platform's empty borders follow the UI scale.
   */
  object Borders {
    @JvmStatic fun empty(): Border = EmptyBorder(0, 0, 0, 0)
    @JvmStatic fun empty(offset: Int): Border = EmptyBorder(offset, offset, offset, offset)
    @JvmStatic fun empty(vertical: Int, horizontal: Int): Border = EmptyBorder(vertical, horizontal, vertical, horizontal)
    @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = EmptyBorder(top, left, bottom, right)
  }

  object CurrentTheme {
    object ActionButton {
      @JvmStatic fun hoverBackground(): Color = Color(0xDF, 0xDF, 0xDF)
    }
  }
}

/** Computes where a balloon or popup points; its clients move when it asks them to. */
abstract class PositionTracker<T>(val component: Component) {
  abstract fun recalculateLocation(client: T): java.awt.Point

  interface Client<T> {
    fun revalidate()
    fun revalidate(tracker: PositionTracker<T>)
  }
}
