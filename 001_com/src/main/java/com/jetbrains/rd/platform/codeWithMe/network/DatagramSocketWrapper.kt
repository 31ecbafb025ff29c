/*
 * Wraps a UDP socket with a daemon reader thread that routes each datagram by its sender: the
 * handler registered for that exact address gets it, otherwise the remaining-packets signal fires.
 * Handlers are added under lifetimes and removed when those end; the socket's own lifetime closes
 * it and waits for the reader to stop.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

data class TurnPacketEvent(val address: InetSocketAddress, val data: ByteArray)

/** A UDP socket bound to [bindAddress] (any free port by default) that reads until its lifetime ends. */
class DatagramSocketWrapper(lifetime: Lifetime, bindAddress: InetSocketAddress = InetSocketAddress(0)) : IDatagramSocketWrapper {
  private val socket = DatagramSocket(bindAddress)
  /**
   * One handler per address: a second advise for the same address replaces the first.
   */
  private val handlers = ConcurrentHashMap<InetSocketAddress, (ByteArray) -> Unit>()
  private val remaining = Signal<TurnPacketEvent>()

  init {
    val reader = thread(name = "UDP reader of ${socket.localSocketAddress}", isDaemon = true) {
      val buffer = ByteArray(65536)
      while (!socket.isClosed) {
        val packet = DatagramPacket(buffer, buffer.size)
        try {
          socket.receive(packet)
        } catch (e: SocketException) {
          break
        }
        // Copied out because the shared buffer is overwritten by the next receive while handlers
        // may keep the array.
        val data = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
        val from = packet.socketAddress as InetSocketAddress
        try {
          handlers[from]?.invoke(data) ?: remaining.fire(TurnPacketEvent(from, data))
        } catch (e: Throwable) {
          logger.error("A handler of packets from $from failed", e)
        }
      }
    }
    lifetime.onTermination {
      socket.close()
      reader.join()
    }
  }

  override fun getLocalAddress(): InetSocketAddress? = socket.localSocketAddress as? InetSocketAddress

  override fun adviseOnRemainingPackets(adviseLifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remaining.advise(adviseLifetime) { handler(it.address, it.data) }
  }

  override fun adviseOnSpecificAddressPackets(adviseLifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    adviseLifetime.bracketIfAlive({ handlers[address] = handler }, { handlers.remove(address) })
  }

  override fun send(buffer: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(buffer, buffer.size, address))
  }

  companion object {
    private val logger = Logger.getInstance(DatagramSocketWrapper::class.java)
  }
}
