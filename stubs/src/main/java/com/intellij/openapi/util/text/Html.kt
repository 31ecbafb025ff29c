// Stands in for the host platform: building HTML text.
package com.intellij.openapi.util.text

class HtmlChunk private constructor(private val tag: String, private val children: List<String>) {
  fun addText(text: String) = HtmlChunk(tag, children + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
  override fun toString() = "<$tag>${children.joinToString("")}</$tag>"

  companion object {
    @JvmStatic fun div() = HtmlChunk("div", emptyList())
  }
}

class HtmlBuilder {
  private val text = StringBuilder()
  fun append(chunk: HtmlChunk) = apply { text.append(chunk) }
  override fun toString() = text.toString()
}
