// Stands in for the host platform: a text editor over a Swing text area that paints its range highlighters.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.text.DefaultHighlighter

open class RangeMarkerImpl(open val startOffset: Int, open val endOffset: Int) {
  var isStickingToRight = false
    private set

  fun setStickingToRight(value: Boolean) { isStickingToRight = value }
}

class EditorImpl(text: String) : EditorEx {
  override val colorsScheme: EditorColorsScheme = EditorColorsManager.getInstance().globalScheme
  override val markupModel = Markup()
  private val textArea = object : JTextArea(text) {
    override fun paintComponent(g: Graphics) {
      super.paintComponent(g)
      for (highlighter in markupModel.allHighlighters.sortedBy { it.layer }) {
        // Only the background and a box in the effect colour are painted; the foreground colour is
        // ignored, unlike the platform's editor, which recolours the text.
        val attributes = highlighter.getTextAttributes()
        attributes?.backgroundColor?.let {
          DefaultHighlighter.DefaultHighlightPainter(it).paint(g, highlighter.startOffset, highlighter.endOffset, Rectangle(size), this)
        }
        if (attributes?.effectColor != null) {
          g.color = attributes.effectColor
          val start = bounds(highlighter.startOffset)
          val end = bounds(highlighter.endOffset)
          // A range over several lines gets one box, on its first line.
          g.drawRect(start.x, start.y, maxOf(end.x - start.x, 2), start.height - 1)
        }
        highlighter.customRenderer?.paint(this@EditorImpl, highlighter, g)
      }
    }
  }
  private val scrollPane = JScrollPane(textArea)

  override val component: JComponent get() = scrollPane
  override val contentComponent: JComponent get() = textArea
  override fun getScrollPane(): JScrollPane = scrollPane

  /** Where the character at [offset] is drawn in the content component. */
  fun bounds(offset: Int): Rectangle = textArea.modelToView2D(offset.coerceIn(0, textArea.document.length)).bounds

  override fun offsetToXY(offset: Int): Point = bounds(offset).location
  override val lineHeight: Int get() = textArea.getFontMetrics(textArea.font).height

  override fun xyToLogicalPosition(point: Point): LogicalPosition {
    val offset = textArea.viewToModel2D(point)
    val line = textArea.getLineOfOffset(offset)
    return LogicalPosition(line, offset - textArea.getLineStartOffset(line))
  }

  override fun logicalPositionToOffset(position: LogicalPosition): Int = textArea.getLineStartOffset(position.line) + position.column

  inner class Markup : MarkupModelEx {
    override val allHighlighters = CopyOnWriteArrayList<RangeHighlighter>()

    /**
     * targetArea and isPersistent are ignored in this stub.
     */
    override fun addRangeHighlighterAndChangeAttributes(key: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int,
                                                        targetArea: HighlighterTargetArea, isPersistent: Boolean,
                                                        changeAttributesAction: (RangeHighlighterEx) -> Unit): RangeHighlighterEx {
      val highlighter = Highlighter(startOffset, endOffset, layer, key)
      changeAttributesAction(highlighter)
      allHighlighters.add(highlighter)
      textArea.repaint()
      return highlighter
    }

    /**
     * Offsets stay fixed when the text is edited in this stub, unlike the platform's highlighters,
     * which move with document changes.
     */
    inner class Highlighter(override val startOffset: Int, override val endOffset: Int, override val layer: Int,
                            private var key: TextAttributesKey?) : RangeMarkerImpl(startOffset, endOffset), RangeHighlighterEx {
      override var isValid = true
        private set
      override var customRenderer: CustomHighlighterRenderer? = null

      override fun setTextAttributesKey(key: TextAttributesKey?) { this.key = key }
      override fun getTextAttributes(): TextAttributes? = key?.let { colorsScheme.getAttributes(it) }

      override fun dispose() {
        isValid = false
        allHighlighters.remove(this)
        textArea.repaint()
      }
    }
  }
}
