/*
 * Syncs the host's line breakpoints with the session model, using a file's URL as its id in both
 * directions. The flag is raised only while addLineBreakpointImpl adds a breakpoint from the
 * model, and doIgnoreBreakpoint reports it, so the base class can tell those additions apart.
 */
package com.jetbrains.rd.platform.codeWithMe.debugger

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.jetbrains.codeWithMe.model.CWMLineBreakpointModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdFileId

/**
 * The host's breakpoint sync, bound to the session's model when created (on the UI thread). A file's id is its URL.
 * Breakpoints that it adds from the model are not published back.
 */
class CodeWithMeBreakpointHost(project: Project, protocol: IProtocol) : CommonBreakpointHost(project, protocol) {
  private var addingFromModel = false

  init {
    // This init follows the field declaration, so the flag is already false when binding starts.
    bindWithModel()
  }

  override fun findFile(fileId: RdFileId): VirtualFile? = VirtualFileManager.getInstance().findFileByUrl(fileId.value)

  override fun findFileId(file: VirtualFile): RdFileId = RdFileId(file.url)

  override fun beforeBreakpointAdd(breakpoint: XBreakpoint<*>) {}

  override fun doIgnoreBreakpoint(breakpoint: XBreakpoint<*>): Boolean = addingFromModel

  override fun <P : XBreakpointProperties<*>> XLineBreakpointType<P>.addLineBreakpointImpl(
    breakpointManager: XBreakpointManager, file: VirtualFile, model: CWMLineBreakpointModel): XLineBreakpoint<P> {
    addingFromModel = true
    try {
      return breakpointManager.addLineBreakpoint(this, file.url, model.line, createBreakpointProperties(file, model.line), false)
    } finally {
      // Reset in finally even when the add throws, so later local breakpoints are not ignored; the
      // last argument above makes the breakpoint non-temporary.
      addingFromModel = false
    }
  }
}
