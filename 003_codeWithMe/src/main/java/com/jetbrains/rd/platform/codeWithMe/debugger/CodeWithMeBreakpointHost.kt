package com.jetbrains.rd.platform.codeWithMe.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.jetbrains.codeWithMe.model.CWMLineBreakpointModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.platform.codeWithMe.util.toIntellij

/**
 * The host's breakpoint sync, bound to the session's model when created (on the UI thread). A file's id is its URL.
 * Breakpoints that it adds from the model get the model's properties and are not published back; an entry that leaves
 * the model, and is not replaced under its id, takes its breakpoint out of the manager.
 */
class CodeWithMeBreakpointHost(project: Project, protocol: IProtocol) : CommonBreakpointHost(project, protocol) {
  private var addingFromModel = false

  init {
    bindWithModel()
    model.breakpoints.view(serviceLifetime) { entryLifetime, breakpointId, _ ->
      entryLifetime.onTermination {
        if (breakpointId !in model.breakpoints) {
          getBreakpointById(breakpointId)?.let { XDebuggerManager.getInstance(project).breakpointManager.removeBreakpoint(it) }
        }
      }
    }
  }

  override fun findFile(fileId: RdFileId): VirtualFile? = VirtualFileManager.getInstance().findFileByUrl(fileId.value)

  override fun findFileId(file: VirtualFile): RdFileId = RdFileId(file.url)

  override fun beforeBreakpointAdd(breakpoint: XBreakpoint<*>) {}

  override fun doIgnoreBreakpoint(breakpoint: XBreakpoint<*>): Boolean = addingFromModel

  override fun <P : XBreakpointProperties<*>> XLineBreakpointType<P>.addLineBreakpointImpl(
    breakpointManager: XBreakpointManager, file: VirtualFile, model: CWMLineBreakpointModel): XLineBreakpoint<P> {
    addingFromModel = true
    try {
      return breakpointManager.addLineBreakpoint(this, file.url, model.line, createBreakpointProperties(file, model.line), false).apply {
        isEnabled = model.isEnabled.value
        suspendPolicy = model.suspendPolicy.value.toIntellij()
        conditionExpression = XExpressionImpl.fromText(model.condition.value)
      }
    } finally {
      addingFromModel = false
    }
  }
}
