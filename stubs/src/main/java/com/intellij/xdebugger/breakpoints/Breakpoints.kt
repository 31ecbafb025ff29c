// Stands in for the host platform: the debugger's breakpoints, their types and their manager.
package com.intellij.xdebugger.breakpoints

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import com.intellij.xdebugger.XExpression

enum class SuspendPolicy { ALL, THREAD, NONE }

abstract class XBreakpointProperties<T>

abstract class XBreakpointType<B : XBreakpoint<P>, P : XBreakpointProperties<*>>(val id: String, val title: String) {
  init {
    // Types register themselves here when they are constructed; the platform finds them as
    // extensions instead.
    synchronized(registry) { registry[id] = this }
  }

  companion object {
    /** The registered types, by id (a type registers itself when it is created). */
    val registry = HashMap<String, XBreakpointType<*, *>>()
  }
}

abstract class XLineBreakpointType<P : XBreakpointProperties<*>>(id: String, title: String) : XBreakpointType<XLineBreakpoint<P>, P>(id, title) {
  open fun createBreakpointProperties(file: VirtualFile, line: Int): P? = null
}

interface XBreakpoint<P : XBreakpointProperties<*>> {
  var isEnabled: Boolean
  var suspendPolicy: SuspendPolicy
  var conditionExpression: XExpression?
  val properties: P?
}

interface XLineBreakpoint<P : XBreakpointProperties<*>> : XBreakpoint<P> {
  val fileUrl: String
  val line: Int
  val type: XLineBreakpointType<P>
}

interface XBreakpointListener<B : XBreakpoint<*>> {
  fun breakpointAdded(breakpoint: B) {}
  fun breakpointRemoved(breakpoint: B) {}
  fun breakpointChanged(breakpoint: B) {}

  companion object {
    @Suppress("UNCHECKED_CAST")
    @JvmField val TOPIC = Topic("XBreakpointListener", XBreakpointListener::class.java) as Topic<XBreakpointListener<XBreakpoint<*>>>
  }
}

/** The project's breakpoints; every change is published to [XBreakpointListener.TOPIC]. */
class XBreakpointManager(private val project: Project) {
  private val breakpoints = ArrayList<LineBreakpoint<*>>()
  private val publisher get() = project.messageBus.syncPublisher(XBreakpointListener.TOPIC)

  val allBreakpoints: List<XLineBreakpoint<*>> get() = breakpoints.toList()

  fun <P : XBreakpointProperties<*>> addLineBreakpoint(type: XLineBreakpointType<P>, fileUrl: String, line: Int, properties: P?,
                                                       temporary: Boolean): XLineBreakpoint<P> =
    LineBreakpoint(type, fileUrl, line, properties).also {
      breakpoints.add(it)
      publisher.breakpointAdded(it)
    }

  @Suppress("UNCHECKED_CAST")
  fun <P : XBreakpointProperties<*>> findBreakpointAtLine(type: XLineBreakpointType<P>, file: VirtualFile, line: Int): XLineBreakpoint<P>? =
    breakpoints.firstOrNull { it.type == type && it.fileUrl == file.url && it.line == line } as XLineBreakpoint<P>?

  fun removeBreakpoint(breakpoint: XBreakpoint<*>) {
    if (breakpoints.remove(breakpoint)) publisher.breakpointRemoved(breakpoint)
  }

  inner class LineBreakpoint<P : XBreakpointProperties<*>>(override val type: XLineBreakpointType<P>, fileUrl: String, line: Int,
                                                           override val properties: P?) : XLineBreakpoint<P> {
    private fun <T> changing(initial: T) = kotlin.properties.Delegates.observable(initial) { _, old, new ->
      if (old != new) publisher.breakpointChanged(this)
    }

    override var isEnabled by changing(true)
    override var suspendPolicy by changing(SuspendPolicy.ALL)
    override var conditionExpression: XExpression? by changing(null)
    /** The breakpoint moves with its file's text. */
    override var fileUrl by changing(fileUrl)
    override var line by changing(line)

    override fun toString() = "${type.id} at ${fileUrl.substringAfterLast('/')}:$line"
  }
}
