/*
 * Paints a remote user's caret as a 2-pixel bar, one line high, at the highlighter's start. It
 * uses the caret's own colour or, failing that, the marker colour for the user's id. When the name
 * is visible, it adds a filled label in the same colour with the name in white.
 */
package com.jetbrains.rd.platform.codeWithMe.carets

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.codeWithMe.model.RemoteCaretData
import com.jetbrains.rd.platform.codeWithMe.control.CodeWithMeColors
import java.awt.Color
import java.awt.Graphics

/** Draws another user's caret at the start of the highlighter, with the user's name above it. */
class RemoteCaretHighlighterRenderer(val caretData: RemoteCaretData) : CustomHighlighterRenderer {
  override fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics) {
    if (!caretData.isVisible) return
    val color = caretData.color ?: CodeWithMeColors.markerColor(caretData.user.id)
    val at = editor.offsetToXY(highlighter.startOffset)
    g.color = color
    g.fillRect(at.x, at.y, 2, editor.lineHeight)
    if (!caretData.isNameVisible) return
    val metrics = g.fontMetrics
    val name = caretData.user.name
    // The label sits one font height above the caret line, shifted by nameOffset and clamped at 0.
    // A caret at y 40 with a 16-pixel font gives top 24; a caret at y 5 gives 0.
    val top = maxOf(0, at.y - metrics.height + caretData.nameOffset)
    // The six extra pixels give 3 pixels of padding on each side, matching the x + 3 where the
    // name is drawn.
    g.fillRect(at.x, top, metrics.stringWidth(name) + 6, metrics.height)
    g.color = Color.WHITE
    g.drawString(name, at.x + 3, top + metrics.ascent)
  }
}
