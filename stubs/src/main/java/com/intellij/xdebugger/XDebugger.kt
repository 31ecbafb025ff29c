// Stands in for the host platform: the debugger manager of a project, and expressions.
package com.intellij.xdebugger

import com.intellij.openapi.project.Project
import com.intellij.xdebugger.breakpoints.XBreakpointManager

interface XExpression {
  val expression: String
}

class XDebuggerManager(project: Project) {
  val breakpointManager = XBreakpointManager(project)

  companion object {
    @JvmStatic fun getInstance(project: Project): XDebuggerManager = project.getService(XDebuggerManager::class.java)
  }
}
