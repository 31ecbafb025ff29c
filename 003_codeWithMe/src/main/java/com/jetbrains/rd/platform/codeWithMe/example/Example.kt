/*
 * Runs one host-side job picked by the first argument and then ends the process. Each job builds
 * its objects directly: merge serves a release from a loopback server and merges it, and compress
 * pipes a file through two compressing channels. following, users-action, popup and colors open a
 * frame and poll until it closes, port-forwarding shows a modal dialog, and breakpoints drives
 * both sides of the breakpoint sync.
 */
package com.jetbrains.rd.platform.codeWithMe.example

import com.intellij.codeWithMe.ClientId
import com.intellij.application.options.colors.highlighting.HighlightData
import com.intellij.application.options.colors.highlighting.HighlightsExtractor
import com.intellij.ide.DataManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.jetbrains.codeWithMe.model.CWMLineBreakpointModel
import com.jetbrains.codeWithMe.model.RdSuspendPolicy
import com.jetbrains.codeWithMe.model.codeWithMeBreakpointsModel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.platform.codeWithMe.debugger.CodeWithMeBreakpointHost
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.platform.codeWithMe.options.CodeWithMeColorsPage
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.impl.tabActions.base.EditorTabDataProvider
import com.jetbrains.rd.platform.codeWithMe.portForwarding.CreatePortForwardingDialog
import com.jetbrains.rd.platform.codeWithMe.session.InCodeWithMeSessionStatusService
import com.jetbrains.rd.platform.codeWithMe.tabection.CWMSeveralUsersAction
import com.jetbrains.rd.platform.codeWithMe.toolbar.combobox.CWMPopup
import java.awt.BorderLayout
import java.time.Duration
import javax.swing.JButton
import javax.swing.JLabel
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.wm.ProjectFrame
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.control.following.CodeWithMeEditorMarkService
import com.jetbrains.rd.platform.codeWithMe.protocol.CompressingByteChannel
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers.MemoryMetricsProvider
import com.jetbrains.rd.platform.codeWithMe.users.UserFocusManager
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.util.lifetime
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.Pipe
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.blockmap.DesiredVersion
import com.jetbrains.rd.platform.codeWithMe.blockmap.DirMerger
import com.jetbrains.rd.platform.codeWithMe.blockmap.ReleaseGetter
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess

/** Does the host's part for one job of the plug-in: `<job> [arguments]`. */
fun main(args: Array<String>) {
  val application = ApplicationManager.getApplication()
  val project = Project("example")
  println("$project opened in the stand-in application")
  // A missing or unknown job prints the list; jobs that read further arguments throw when those
  // are missing.
  when (args.firstOrNull()) {
    "merge" -> merge(File(args[1]), File(args[2]), File(args[3]))
    "metrics" -> MemoryMetricsProvider().getMetrics().forEach { (id, metric) -> println("$id: $metric") }
    "compress" -> compress(File(args[1]))
    "following" -> following(project)
    "users-action" -> usersAction(project, args[1].toInt())
    "port-forwarding" -> SwingUtilities.invokeAndWait {
      // Port 8080 is offered to the dialog; showAndGet blocks until the dialog is closed.
      val dialog = CreatePortForwardingDialog(project, setOf(8080))
      println(if (dialog.showAndGet()) "forward: ${dialog.getResult()}" else "cancelled")
    }
    "popup" -> popup(project)
    "colors" -> colors(project)
    "breakpoints" -> SwingUtilities.invokeAndWait { breakpoints(project) }
    else -> println("jobs: merge, metrics, compress, following, users-action, port-forwarding, popup, colors, breakpoints")
  }
  // exitProcess ends the JVM without waiting for threads that are still running, such as the Swing
  // event thread.
  application.dispose()
  exitProcess(0)
}

/** Serves a release made from [releaseDir] and merges it into [outputDir], reusing what [localDir] has. */
private fun merge(releaseDir: File, localDir: File, outputDir: File) {
  val releases = Files.createTempDirectory("releases").toFile()
  // The folder is named 1.0, the same version string that DirMerger is asked for below.
  writeRelease(releaseDir, File(releases, "1.0"))
  // ReleaseGetter's server property is pointed at this server's loopback URL inside use, which
  // stops the server when the block ends, even on an exception.
  ReleaseServer(releases).use { server ->
    System.setProperty(ReleaseGetter.SERVER_PROPERTY, server.url)
    DirMerger(mapOf(localDir.path to createDirBlockMap(localDir)), DesiredVersion("1.0"), outputDir.path).merge()
    // The first number counts requests for files in the chunks folder; the second counts the
    // release map's chunk entries, repeated hashes included.
    println("downloaded chunks: ${server.chunksSent.get()} of ${createDirBlockMap(releaseDir).chunks.size}")
  }
  releases.deleteRecursively()
}

/** A byte channel that reads from one pipe and writes to another, counting what it writes. */
class PipeChannel(private val source: Pipe.SourceChannel, private val sink: Pipe.SinkChannel) : ByteChannel {
  /**
   * Bytes the sink has accepted so far; compress prints it as the compressed size.
   */
  var written = 0L
    private set

  override fun read(dst: ByteBuffer): Int = source.read(dst)
  /**
   * Adds what the sink actually took, which can be less than src had left.
   */
  override fun write(src: ByteBuffer): Int = sink.write(src).also { written += it }
  override fun isOpen() = sink.isOpen
  /**
   * The sink is closed first; closing a pipe's sink is what makes reads on that pipe's source
   * return end of stream.
   */
  override fun close() {
    sink.close()
    source.close()
  }
}

/** Sends [file] through two compressing channels joined by pipes and prints the raw and compressed sizes. */
private fun compress(file: File) {
  // Two pipes cross: the sender writes into there and reads from back, and the receiver does the
  // opposite. wire wraps the sender's side, so its count is the compressed size.
  val there = Pipe.open()
  val back = Pipe.open()
  val wire = PipeChannel(back.source(), there.sink())
  val sender = CompressingByteChannel(wire)
  val receiver = CompressingByteChannel(PipeChannel(there.source(), back.sink()))
  // Writing runs on its own thread because a pipe holds only a bounded amount, so writing
  // everything before reading could block for good.
  val writer = thread {
    val bytes = ByteBuffer.wrap(file.readBytes())
    // write may take only part of the buffer, so it repeats until nothing is left.
    while (bytes.hasRemaining()) sender.write(bytes)
    // The read loop below ends only when receiver.read returns a negative count; the sender is
    // closed once all bytes are handed over.
    sender.close()
  }
  val received = ByteArrayOutputStream()
  val buffer = ByteBuffer.allocate(65536)
  // clear resets the buffer before each read, and position then holds how many bytes that read
  // stored, for example 65536 for a full buffer.
  while (receiver.read(buffer.clear()) >= 0) received.write(buffer.array(), 0, buffer.position())
  // Joining first makes the sender's counts final before they are printed.
  writer.join()
  // same bytes is true only when what came out of the receiver equals the file byte for byte.
  println("raw written: ${sender.rawBytesWritten}, compressed: ${wire.written}, raw read: ${receiver.rawBytesRead}, " +
          "same bytes: ${received.toByteArray().contentEquals(file.readBytes())}")
}

/** A frame with an editor and a tool window, and a lead user who works in that tool window; stays until closed. */
private fun following(project: Project) {
  // Assigned on the Swing thread and read on the main thread after invokeAndWait has returned.
  lateinit var frame: ProjectFrame
  SwingUtilities.invokeAndWait {
    frame = ProjectFrame(project)
    val editors = FileEditorManager.getInstance(project) as FileEditorManagerImpl
    editors.openTextEditor("Main.kt", "fun main() {\n  println(\"hello\")\n}\n")
    val terminal = ToolWindowManager.getInstance(project).registerToolWindow("Terminal", JTextArea("$ ./gradlew test\nBUILD SUCCESSFUL"))
    terminal.show()
    // resizeWeight 0.6 gives the editor above 60 percent of any extra height and the terminal the
    // rest.
    frame.contentPane = JSplitPane(JSplitPane.VERTICAL_SPLIT, editors.component, terminal.decorator).apply { resizeWeight = 0.6 }
    frame.setSize(800, 600)
    frame.isVisible = true
    val service = CodeWithMeEditorMarkService.getInstance(project)
    service.state.advise(project.lifetime) { println("state: $it") }
    val lead = RdUserModel(1, "guest-1", "Alice")
    // The lead's tool window is set before the user joins and becomes lead, so it is already in
    // place when the lead changes.
    UserFocusManager.getInstance(project).leadActiveToolWindowId = "Terminal"
    UserManager.getInstance(project).users.add(lead)
    UserManager.getInstance(project).lead.set(lead)
  }
  // StatePaneController posts its display work with invokeLater; the pause gives queued work time
  // to run before the pane text is read.
  Thread.sleep(500)
  val service = CodeWithMeEditorMarkService.getInstance(project)
  println("marked: ${service.markedComponent.value?.javaClass?.simpleName}, pane: ${service.statePaneController.pane.text}")
  while (frame.isDisplayable) Thread.sleep(200)
}

/** An editor tab with [count] users on it: the action's "+N" icon and tooltip beside the tab's name; stays until closed. */
private fun usersAction(project: Project, count: Int) {
  // Ids run from 1 to count; a count of 0 gives an empty list.
  val users = (1..count).map { RdUserModel(it, "guest-$it", "User $it") }
  val action = CWMSeveralUsersAction(3, EditorTabDataProvider { users })
  val presentation = Presentation()
  // update fills presentation from an event with the place "EditorTab" and a data context for no
  // component.
  action.update(AnActionEvent(DataManager.getInstance().getDataContext(null), presentation, "EditorTab"))
  println("visible: ${presentation.isEnabledAndVisible}, icon: ${presentation.icon}, tooltip: ${presentation.text}")
  // When the action hides itself, no frame is opened and the job ends at once.
  if (!presentation.isEnabledAndVisible) return
  lateinit var frame: ProjectFrame
  SwingUtilities.invokeAndWait {
    frame = ProjectFrame(project)
    frame.add(JLabel("Main.kt", presentation.icon, JLabel.LEFT), BorderLayout.NORTH)
    frame.add(JLabel(presentation.text), BorderLayout.CENTER)
    frame.setSize(400, 420)
    frame.isVisible = true
  }
  while (frame.isDisplayable) Thread.sleep(200)
}

/** The plug-in's popup under a button, for the host of a session with 25 minutes left; stays until the frame is closed. */
private fun popup(project: Project) {
  val users = UserManager.getInstance(project)
  // Using the default local client id makes isHost true for this user.
  val host = RdUserModel(0, ClientId.defaultLocalId.value, "Host (me)")
  users.users.add(host)
  users.users.add(RdUserModel(1, "guest-1", "Alice"))
  users.me.set(host)
  users.sessionEnabled.set(true)
  // 25 minutes is above the status service's five-minute warning threshold.
  InCodeWithMeSessionStatusService.getInstance(project).statusProperty.set(Duration.ofMinutes(25))
  lateinit var frame: ProjectFrame
  SwingUtilities.invokeAndWait {
    frame = ProjectFrame(project)
    val button = JButton("Shared Session")
    frame.add(button, BorderLayout.NORTH)
    frame.setSize(500, 360)
    frame.isVisible = true
    val item = object : AnAction("Copy Invitation Link") {
      override fun actionPerformed(e: AnActionEvent) = println("chosen: Copy Invitation Link")
    }
    // The popup gets the button's data context and opens below the button.
    CWMPopup(DefaultActionGroup(null, item), DataManager.getInstance().getDataContext(button), false, {}, 30, false, null)
      .showUnderneathOf(button)
  }
  while (frame.isDisplayable) Thread.sleep(200)
}

/** The colour page's preview editor: the demo text with its highlighting and the six users' carets; stays until closed. */
private fun colors(project: Project) {
  val page = CodeWithMeColorsPage()
  lateinit var frame: ProjectFrame
  SwingUtilities.invokeAndWait {
    val highlights = ArrayList<HighlightData>()
    // extractHighlights fills highlights from the tagged demo text and returns the text the editor
    // shows; each highlight is then applied with the editor's scheme.
    val editor = EditorImpl(HighlightsExtractor(page.getAdditionalHighlightingTagToDescriptorMap()).extractHighlights(page.getDemoText(), highlights))
    highlights.forEach { it.addHighlToView(editor, editor.colorsScheme, emptyMap()) }
    // The first attribute descriptor's key goes to the customizer, which throws if the page has no
    // descriptors.
    page.getPreviewEditorCustomizer().addCustomizations(editor, page.getAttributeDescriptors()[0].key.externalName)
    frame = ProjectFrame(project)
    frame.title = page.getDisplayName()
    frame.add(editor.component)
    frame.setSize(520, 300)
    frame.isVisible = true
    println("${page.getDisplayName()}: ${page.getAttributeDescriptors().joinToString { it.displayName }}")
  }
  while (frame.isDisplayable) Thread.sleep(200)
}

/** A project with two files: breakpoints added on both sides, the model and the manager printed after each step. */
private fun breakpoints(project: Project) {
  val dir = Files.createTempDirectory("breakpoints").toFile()
  val a = VirtualFile(File(dir, "A.kt").apply { writeText("fun a() {\n  println(1)\n}\n") })
  val b = VirtualFile(File(dir, "B.kt").apply { writeText("fun b() {\n  println(2)\n}\n") })
  // An anonymous line breakpoint type with the id "kotlin-line", used on both sides.
  val type = object : XLineBreakpointType<XBreakpointProperties<*>>("kotlin-line", "Kotlin Line Breakpoints") {}
  val protocol = Protocol("session")
  // Kept only for its side effect: its init binds the host to the protocol's breakpoint model.
  CodeWithMeBreakpointHost(project, protocol)
  val model = protocol.codeWithMeBreakpointsModel
  val manager = XDebuggerManager.getInstance(project).breakpointManager
  fun show(step: String) {
    println("== $step")
    println("  model:   " + model.breakpoints.entries.joinToString { "${it.key}: ${it.value}" })
    println("  manager: " + manager.allBreakpoints.joinToString {
      "$it (enabled ${it.isEnabled}, ${it.suspendPolicy}, condition ${it.conditionExpression?.expression})"
    })
  }
  model.breakpoints["guest-1:0"] = CWMLineBreakpointModel(RdFileId(a.url), 1, "guest-1:0", type.id).apply {
    suspendPolicy.set(RdSuspendPolicy.NONE)
    condition.set("x > 1")
  }
  show("a guest adds a breakpoint in A.kt")
  // A non-temporary breakpoint with no properties on the first line of B.kt.
  val local = manager.addLineBreakpoint(type, b.url, 0, null, false)
  show("the host adds a breakpoint in B.kt")
  local.isEnabled = false
  show("the host disables it")
  (local as XBreakpointManager.LineBreakpoint).line = 1
  show("the host's breakpoint moves to the next line")
  // getValue throws if the guest's entry is gone.
  model.breakpoints.getValue("guest-1:0").isEnabled.set(false)
  show("the guest disables theirs")
  manager.removeBreakpoint(local)
  show("the host removes theirs")
  model.breakpoints.remove("guest-1:0")
  show("the guest removes theirs")
  dir.deleteRecursively()
}
