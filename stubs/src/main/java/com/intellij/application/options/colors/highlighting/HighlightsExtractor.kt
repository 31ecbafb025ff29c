// Stands in for the host platform: takes the highlighting tags out of a colour page's demo text.
package com.intellij.application.options.colors.highlighting

import com.intellij.openapi.editor.colors.TextAttributesKey

class HighlightsExtractor(private val tags: Map<String, TextAttributesKey>?) {
  /** Returns [text] without the tags of [tags] and adds a highlight for each tagged range. */
  fun extractHighlights(text: String, highlights: MutableList<HighlightData>): String {
    val result = StringBuilder()
    val open = ArrayDeque<Pair<String, Int>>()
    val tag = Regex("<(/?)([a-zA-Z_]+)>")
    var position = 0
    for (match in tag.findAll(text)) {
      val (closing, name) = match.destructured
      val key = tags?.get(name) ?: continue
      result.append(text, position, match.range.first)
      position = match.range.last + 1
      if (closing.isEmpty()) open.addLast(name to result.length)
      else open.removeLast().let { (_, start) -> highlights.add(HighlightData(start, result.length, key)) }
    }
    return result.append(text, position, text.length).toString()
  }
}
