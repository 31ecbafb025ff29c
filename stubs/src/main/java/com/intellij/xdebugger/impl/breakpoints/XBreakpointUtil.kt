// Stands in for the host platform: breakpoint type lookup and expressions made from text.
package com.intellij.xdebugger.impl.breakpoints

import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.breakpoints.XBreakpointType

object XBreakpointUtil {
  @JvmStatic fun findType(id: String): XBreakpointType<*, *>? = synchronized(XBreakpointType.registry) { XBreakpointType.registry[id] }
}

data class XExpressionImpl(override val expression: String) : XExpression {
  companion object {
    @JvmStatic fun fromText(text: String?): XExpressionImpl? = text?.let(::XExpressionImpl)
  }
}
