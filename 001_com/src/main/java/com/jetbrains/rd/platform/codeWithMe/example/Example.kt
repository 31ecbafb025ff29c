/*
 * Runs one host-side job chosen by the first argument: printing memory metrics, stepping a
 * connection-state property through its states, indexing directories, finding a STUN reflexive
 * address, relaying datagrams through TURN, asking for strict access, or opening a following or
 * toolbar frame. Every job shares the one application and the project created first; afterwards
 * the application is disposed and the process exits. The two frame jobs build their Swing UI
 * inside invokeAndWait and keep the main thread polling until the window closes.
 */
package com.jetbrains.rd.platform.codeWithMe.example

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ui.StrictAccessNotificationRunnable
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ProjectFrame
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.control.following.CodeWithMeEditorMarkService
import com.jetbrains.rd.platform.codeWithMe.toolbar.CWM_TOOLBAR_WIDGET_PLACE
import com.jetbrains.rd.platform.codeWithMe.toolbar.CodeWithMeShowPopupAction
import com.jetbrains.rd.platform.codeWithMe.toolbar.ToolbarActionTrackingPopup
import com.jetbrains.rd.platform.codeWithMe.toolbar.combobox.CWMComboboxHeader
import com.jetbrains.rd.platform.codeWithMe.users.UserFocusManager
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import java.awt.BorderLayout
import javax.swing.JSplitPane
import javax.swing.JToolBar
import javax.swing.JTextArea
import com.jetbrains.codeWithMe.model.IceServer
import com.jetbrains.rd.platform.codeWithMe.blockmap.IndexManager
import com.jetbrains.rd.platform.codeWithMe.network.CwmStunUtil
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunConnector
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.protocol.ConnectionStateProperty
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers.MemoryMetricsProvider
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

/** Does the host's part for one job of the plug-in: `<job> [arguments]`. */
fun main(args: Array<String>) {
  val application = ApplicationManager.getApplication()
  val project = Project("example")
  println("$project opened in the stand-in application")
  // No argument or an unknown one prints the list of jobs.
  when (args.firstOrNull()) {
    "metrics" -> MemoryMetricsProvider().getMetrics().forEach { (id, metric) -> println("$id: $metric") }
    "state" -> {
      val state = ConnectionStateProperty()
      state.advise(Lifetime.Eternal) { println("state: $it") }
      state.value = ConnectionState.CONNECTED
      // The job sets CONNECTED, then CLOSED and FAULTED through setIfNotTerminal, then does a
      // plain set; the printed states show which took effect, and a refused plain set is reported
      // rather than ending the run.
      state.setIfNotTerminal(ConnectionState.CLOSED)
      state.setIfNotTerminal(ConnectionState.FAULTED)
      try {
        state.value = ConnectionState.CONNECTED
      } catch (e: IllegalStateException) {
        println("refused: ${e.message}")
      }
    }
    "index" -> IndexManager(args[1]).register(args.drop(2)).forEach { (dir, map) ->
      println("$dir: ${map.fileInfos.size} files, ${map.chunks.size} chunks (${map.algorithm})")
      // Chunks are matched to a file by path, so each file's count scans every chunk of the map.
      map.fileInfos.forEach { file -> println("  ${file.path}: ${file.size} bytes, ${map.chunks.count { it.path == file.path }} chunks") }
    }
    "stun" -> {
      val lifetime = LifetimeDefinition()
      val socket = DatagramSocketWrapper(lifetime)
      // Each further argument becomes an IceServer with only a URL, and the filter keeps the plain
      // STUN ones.
      val servers = CwmStunUtil.filterSimpleStunServers(args.drop(1).map { IceServer(it) })
      println("reflexive address of ${socket.localAddress}: " +
              runBlocking { StunConnector.getStunnedAddress(lifetime, servers, socket) })
      // Ends the socket: it closes and its reader thread is joined.
      lifetime.terminate()
    }
    "turn" -> turn(args[1], args[2], args[3])
    "strict-access" -> {
      val accepted = CompletableFuture<Boolean?>()
      val guest = ClientId("guest-1")
      // Posted to the event thread; nothing here ends the lifetime, so only a button click
      // completes the future the main thread waits on.
      SwingUtilities.invokeLater(StrictAccessNotificationRunnable("${args[1]} asks for full access to the project", args[1], guest,
                                                                  accepted, project, LifetimeDefinition()))
      println("accepted: ${accepted.get()}")
    }
    "following" -> following(project)
    "toolbar" -> toolbar(project)
    else -> println("jobs: metrics, state, index, stun, turn, strict-access, following, toolbar")
  }
  // exitProcess ends the process even while event-thread work or other non-daemon threads remain.
  application.dispose()
  exitProcess(0)
}

/** Relays datagrams through a TURN server to a UDP peer on loopback that answers each one. */
private fun turn(url: String, user: String, password: String) {
  // An unparsable URL throws IllegalStateException.
  val server = StunTurnUrl.tryParse(url) ?: error("not a TURN URL: $url")
  val lifetime = LifetimeDefinition()
  val peerSocket = DatagramSocket(0, InetAddress.getLoopbackAddress())
  // The peer answers each datagram to its sender, here the relayed address, so the reply travels
  // back through the TURN server; as a daemon thread it never keeps the process alive.
  thread(isDaemon = true) {
    // A 1500-byte buffer: longer datagrams are truncated.
    val packet = DatagramPacket(ByteArray(1500), 1500)
    while (true) {
      peerSocket.receive(packet)
      val answer = "answer to '${String(packet.data, 0, packet.length)}'".toByteArray()
      peerSocket.send(DatagramPacket(answer, answer.size, packet.socketAddress))
    }
  }
  val peer = InetSocketAddress(InetAddress.getLoopbackAddress(), peerSocket.localPort)
  val client = TurnClient(lifetime, InetSocketAddress(server.host, server.portNotNull), user, password)
  val allocation = client.allocate()
  println("relayed address: ${allocation.relayedAddress}, peer: $peer")
  val answers = LinkedBlockingQueue<String>()
  // Data from the peer arrives through the relay and is queued for the polls below.
  client.socket.adviseOnSpecificAddressPackets(lifetime, peer) { answers.add(String(it)) }
  // The server relays nothing to or from the peer without a permission, so this precedes any send.
  client.createPermission(TransportAddress(peer, Transport.UDP))
  client.socket.send("hello through a Send indication".toByteArray(), peer)
  // Prints null if nothing came back within 5 seconds.
  println("came back: ${answers.poll(5, TimeUnit.SECONDS)}")
  // 0x4000 is the lowest valid channel number; after the bind the next datagram to the peer goes
  // over the channel.
  client.channelBind(0x4000.toChar(), TransportAddress(peer, Transport.UDP))
  client.socket.send("hello through channel 0x4000".toByteArray(), peer)
  println("came back: ${answers.poll(5, TimeUnit.SECONDS)}")
  lifetime.terminate()
  peerSocket.close()
}

/** A frame with an editor and a tool window, and a lead user who works in that tool window; stays until closed. */
private fun following(project: Project) {
  // Assigned inside invokeAndWait, which returns only after the block ran, so the main thread can
  // read it afterwards.
  lateinit var frame: ProjectFrame
  SwingUtilities.invokeAndWait {
    frame = ProjectFrame(project)
    val editors = FileEditorManager.getInstance(project) as FileEditorManagerImpl
    editors.openTextEditor("Main.kt", "fun main() {\n  println(\"hello\")\n}\n")
    val terminal = ToolWindowManager.getInstance(project).registerToolWindow("Terminal", JTextArea("$ ./gradlew test\nBUILD SUCCESSFUL"))
    terminal.show()
    // Editor on top, taking 60% of any extra height.
    frame.contentPane = JSplitPane(JSplitPane.VERTICAL_SPLIT, editors.component, terminal.decorator).apply { resizeWeight = 0.6 }
    frame.setSize(800, 600)
    frame.isVisible = true
    val service = CodeWithMeEditorMarkService.getInstance(project)
    service.state.advise(LifetimeDefinition()) { println("state: $it") }
    val lead = RdUserModel("guest-1", "Alice")
    // The lead's active tool window is in place before the lead joins and becomes lead.
    UserFocusManager.getInstance(project).leadActiveToolWindowId.set("Terminal")
    UserManager.getInstance(project).users.add(lead)
    UserManager.getInstance(project).lead.set(lead)
  }
  // Half a second for the event thread to react to the new lead before the mark is read.
  Thread.sleep(500)
  val service = CodeWithMeEditorMarkService.getInstance(project)
  println("marked: ${service.markedComponent.value?.javaClass?.simpleName}, pane: ${service.statePaneController.pane.text}")
  // Polls every 200 ms until the frame is disposed.
  while (frame.isDisplayable) Thread.sleep(200)
}

/** A frame whose toolbar holds the plug-in's button, for an enabled session with two users; stays until closed. */
private fun toolbar(project: Project) {
  val users = UserManager.getInstance(project)
  // The host takes the local client id and becomes me; the guest is a second user, which gives the
  // two-user session.
  val host = RdUserModel(ClientId.defaultLocalId.value, "Host (me)")
  users.users.add(host)
  users.users.add(RdUserModel("guest-1", "Alice"))
  users.me.set(host)
  users.sessionEnabled.set(true)
  fun printing(name: String) = object : AnAction(name) {
    override fun actionPerformed(e: AnActionEvent) = println("chosen: $name")
  }
  // Both menus are registered under the group ids the toolbar classes declare, with actions that
  // only print their names.
  ActionManager.getInstance().registerAction(ToolbarActionTrackingPopup.POPUP_GROUP_ID,
                                             DefaultActionGroup(null, printing("Copy Invitation Link"), printing("End Session")))
  ActionManager.getInstance().registerAction(CWMComboboxHeader.SUB_MENU_GROUP_ID,
                                             DefaultActionGroup(null, printing("Follow Alice"), printing("Full Sync with Alice")))
  lateinit var frame: ProjectFrame
  SwingUtilities.invokeAndWait {
    frame = ProjectFrame(project)
    val action = CodeWithMeShowPopupAction()
    val presentation = Presentation()
    val button = action.createCustomComponent(presentation, CWM_TOOLBAR_WIDGET_PLACE)
    // Stores the button in the presentation under the key that custom-component actions use to
    // reach their component.
    presentation.putClientProperty(CustomComponentAction.COMPONENT_KEY, button)
    frame.add(JToolBar().apply { add(button) }, BorderLayout.NORTH)
    frame.setSize(640, 420)
    frame.isVisible = true
    // One update after the frame shows, with a data context from the button, so the button
    // reflects the session set up above.
    action.update(AnActionEvent(DataManager.getInstance().getDataContext(button), presentation, CWM_TOOLBAR_WIDGET_PLACE))
  }
  while (frame.isDisplayable) Thread.sleep(200)
}
