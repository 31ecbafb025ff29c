package com.jetbrains.rd.platform.codeWithMe.example

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.IceServer
import com.jetbrains.rd.platform.codeWithMe.blockmap.IndexManager
import com.jetbrains.rd.platform.codeWithMe.network.CwmStunUtil
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunConnector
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
  when (args.firstOrNull()) {
    "metrics" -> MemoryMetricsProvider().getMetrics().forEach { (id, metric) -> println("$id: $metric") }
    "state" -> {
      val state = ConnectionStateProperty()
      state.advise(Lifetime.Eternal) { println("state: $it") }
      state.value = ConnectionState.CONNECTED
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
      map.fileInfos.forEach { file -> println("  ${file.path}: ${file.size} bytes, ${map.chunks.count { it.path == file.path }} chunks") }
    }
    "stun" -> {
      val lifetime = LifetimeDefinition()
      val socket = DatagramSocketWrapper(lifetime)
      val servers = CwmStunUtil.filterSimpleStunServers(args.drop(1).map { IceServer(it) })
      println("reflexive address of ${socket.localAddress}: " +
              runBlocking { StunConnector.getStunnedAddress(lifetime, servers, socket) })
      lifetime.terminate()
    }
    else -> println("jobs: metrics, state, index, stun")
  }
  application.dispose()
  exitProcess(0)
}
