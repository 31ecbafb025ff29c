package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.AllocationInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import org.ice4j.TransportAddress
import org.ice4j.stack.StunStack
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean

/** A TURN client (RFC 5766) over [socket]: allocation with long-term credentials, permissions and channels. */
class TurnClient(val lifetime: Lifetime, val serverAddress: InetSocketAddress, private val username: String,
                 private val password: String) {
  val socket = TurnDatagramSocketWrapper(lifetime, serverAddress, StunStack())
  val isKeepAliveThreadRunning = AtomicBoolean(false)

  fun isActiveAllocationAlive(): Boolean = throw NotImplementedError("001_com: TURN relay works")
  fun getActiveAllocationOrNull(): AllocationInfo? = throw NotImplementedError("001_com: TURN relay works")
  fun refreshAllocation(): Unit = throw NotImplementedError("001_com: TURN relay works")
  fun channelBind(channelNumber: Char, peerAddress: TransportAddress): Unit = throw NotImplementedError("001_com: TURN relay works")

  companion object {
    val logger = Logger.getInstance(TurnClient::class.java)
  }
}
