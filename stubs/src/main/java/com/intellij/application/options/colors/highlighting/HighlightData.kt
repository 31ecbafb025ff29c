// Stands in for the host platform: a highlighted range of the colour settings preview.
package com.intellij.application.options.colors.highlighting

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.markup.HighlighterTargetArea

class HighlightData(val startOffset: Int, val endOffset: Int, val highlightKey: TextAttributesKey) {
  /**
   * This stub ignores scheme and displayText and marks the range with the key itself at a fixed
   * layer. The platform's version instead looks up the key's attributes in the scheme and takes
   * the error-stripe tooltip from displayText.
   */
  fun addHighlToView(view: Editor, scheme: EditorColorsScheme, displayText: Map<TextAttributesKey, String>) {
    (view.markupModel as MarkupModelEx).addRangeHighlighterAndChangeAttributes(
      highlightKey, startOffset, endOffset, 6000, HighlighterTargetArea.EXACT_RANGE, false) {}
  }
}
