package com.jetbrains.rd.platform.codeWithMe.control.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

/** The round icons of the session's users on editor tabs. */
object CircleFactories {
  private const val SIZE = 16

  /** A grey circle that says how many more users there are: "+N". */
  fun createMoreUsersIcon(number: Int): Icon = object : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val g2 = g.create() as Graphics2D
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      g2.color = Color.GRAY
      g2.fillOval(x, y, SIZE, SIZE)
      g2.color = Color.WHITE
      g2.font = g2.font.deriveFont(9f)
      val text = "+$number"
      g2.drawString(text, x + (SIZE - g2.fontMetrics.stringWidth(text)) / 2, y + (SIZE + g2.fontMetrics.ascent) / 2 - 2)
      g2.dispose()
    }

    override fun getIconWidth() = SIZE
    override fun getIconHeight() = SIZE
    override fun toString() = "+$number"
  }
}
