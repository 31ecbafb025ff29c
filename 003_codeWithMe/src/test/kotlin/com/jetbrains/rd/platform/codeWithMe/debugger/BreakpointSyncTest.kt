/*
 * Tests the two-way sync between the debugger's breakpoint manager and the breakpoints model of a
 * protocol. sync creates a CodeWithMeBreakpointHost and runs the test body on the event dispatch
 * thread. Each test then edits one side, either the model map as a guest's entries arrive or the
 * manager as the local client does, and checks the other side. Model entries keep their given ids,
 * while local breakpoints get ids that start with the local client id.
 */
package com.jetbrains.rd.platform.codeWithMe.debugger

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.jetbrains.codeWithMe.model.CWMLineBreakpointModel
import com.jetbrains.codeWithMe.model.RdSuspendPolicy
import com.jetbrains.codeWithMe.model.codeWithMeBreakpointsModel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.RdFileId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.SwingUtilities

class BreakpointSyncTest {
  @TempDir
  lateinit var temp: File

  private val project = Project("breakpoints")
  /**
   * Its id, test-line, is what model entries give as their type.
   */
  private val type = object : XLineBreakpointType<XBreakpointProperties<*>>("test-line", "Line") {}
  private val protocol = Protocol("session")
  private val model = protocol.codeWithMeBreakpointsModel
  private val manager = XDebuggerManager.getInstance(project).breakpointManager
  private val file by lazy { VirtualFile(File(temp, "A.kt").apply { writeText("a\nb\nc\n") }) }

  private fun sync(block: (CodeWithMeBreakpointHost) -> Unit) = SwingUtilities.invokeAndWait { block(CodeWithMeBreakpointHost(project, protocol)) }

  private fun guestBreakpoint(id: String, line: Int) = CWMLineBreakpointModel(RdFileId(file.url), line, id, type.id)

  @Test
  fun `model entries become breakpoints with their properties, followed both ways, and leave with them`() = sync { host ->
    model.breakpoints["g:1"] = guestBreakpoint("g:1", 1).apply {
      // Properties set on the entry before it is inserted carry over to the breakpoint it creates.
      isEnabled.set(false)
      suspendPolicy.set(RdSuspendPolicy.THREAD)
      condition.set("i == 3")
    }
    val breakpoint = manager.allBreakpoints.single()
    assertEquals(listOf(file.url, 1, false, SuspendPolicy.THREAD, "i == 3"),
                 listOf(breakpoint.fileUrl, breakpoint.line, breakpoint.isEnabled, breakpoint.suspendPolicy, breakpoint.conditionExpression?.expression))
    assertEquals(breakpoint, host.getBreakpointById("g:1"))
    // Clearing the condition in the model clears the breakpoint's expression.
    model.breakpoints.getValue("g:1").condition.set(null)
    assertEquals(null, breakpoint.conditionExpression)
    // This is the other direction: a change made in the manager reaches the model entry.
    breakpoint.isEnabled = true
    assertEquals(true, model.breakpoints.getValue("g:1").isEnabled.value)
    model.breakpoints.remove("g:1")
    assertEquals(emptyList<Any>(), manager.allBreakpoints)
    assertEquals(null, host.getBreakpointById("g:1"))
  }

  @Test
  fun `the local client's additions, changes, moves and removals reach the model, and a guest's do not`() = sync { host ->
    val breakpoint = manager.addLineBreakpoint(type, file.url, 0, null, false) as XBreakpointManager.LineBreakpoint
    val id = host.getBreakpointId(breakpoint)!!
    assertTrue(id.startsWith(ClientId.localId.value))
    val entry = model.breakpoints.getValue(id) as CWMLineBreakpointModel
    breakpoint.suspendPolicy = SuspendPolicy.NONE
    assertEquals(RdSuspendPolicy.NONE, entry.suspendPolicy.value)
    // Moving the line replaces the entry under the same id with a new object; the policy change
    // above updates the existing entry instead.
    breakpoint.line = 2
    val moved = model.breakpoints.getValue(id) as CWMLineBreakpointModel
    assertNotSame(entry, moved)
    assertEquals(2, moved.line)
    manager.removeBreakpoint(breakpoint)
    assertEquals(emptySet<String>(), model.breakpoints.keys)
    // This breakpoint is added while the current client id is a guest's, so nothing is published.
    ClientId.withClientId(ClientId("guest-2")) { manager.addLineBreakpoint(type, file.url, 1, null, false) }
    assertEquals(emptySet<String>(), model.breakpoints.keys)
  }

  @Test
  fun `a taken line gets no second breakpoint, and one id on two breakpoints is an error`() = sync { host ->
    manager.addLineBreakpoint(type, file.url, 0, null, false)
    model.breakpoints["g:2"] = guestBreakpoint("g:2", 0)
    assertEquals(1, manager.allBreakpoints.size)
    model.breakpoints["g:3"] = guestBreakpoint("g:3", 1)
    model.breakpoints["g:3"] = guestBreakpoint("g:3", 2)
    assertEquals(3, manager.allBreakpoints.size)
    assertThrows<IllegalStateException> { host.getBreakpointById("g:3") }
  }
}
