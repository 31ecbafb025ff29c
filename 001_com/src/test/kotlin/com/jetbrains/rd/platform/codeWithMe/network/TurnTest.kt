/*
 * Runs the TURN client against a real server whose URL, user and password come from the system
 * properties cwm.turn.url, cwm.turn.user and cwm.turn.password. A loopback UDP socket plays the
 * remote peer. A daemon thread records each datagram it gets in heard and echoes it back with a
 * "re:" prefix, so a test can check both directions. Each test builds a client bound to the shared
 * lifetime. end terminates that lifetime and closes the socket, which also stops the echo thread.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClientKeepAliveThread
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnError
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class TurnTest {
  private val lifetime = LifetimeDefinition()
  /**
   * The !! makes construction fail when tryParse yields null, so no test runs without a usable
   * server URL.
   */
  private val url = StunTurnUrl.tryParse(System.getProperty("cwm.turn.url"))!!
  private val peerSocket = DatagramSocket(0, InetAddress.getLoopbackAddress())
  private val peer = TransportAddress(InetAddress.getLoopbackAddress(), peerSocket.localPort, Transport.UDP)
  private val heard = LinkedBlockingQueue<String>()

  init {
    thread(isDaemon = true) {
      val packet = DatagramPacket(ByteArray(1500), 1500)
      while (!peerSocket.isClosed) {
        // Closing peerSocket in end makes receive throw, and that ends the thread instead of
        // leaving it looping on a closed socket.
        runCatching { peerSocket.receive(packet) }.onFailure { return@thread }
        heard.add(String(packet.data, 0, packet.length))
        // The reply goes back to the packet's source, which is the relay, and its length adds the
        // three prefix bytes: "one" (3 bytes) returns as "re:one" (6 bytes).
        peerSocket.send(DatagramPacket("re:".toByteArray() + packet.data.copyOf(packet.length), packet.length + 3, packet.socketAddress))
      }
    }
  }

  @AfterEach
  fun end() {
    lifetime.terminate()
    peerSocket.close()
  }

  private fun client(password: String = System.getProperty("cwm.turn.password")) =
    TurnClient(lifetime, InetSocketAddress(url.host, url.portNotNull), System.getProperty("cwm.turn.user"), password)

  @Test
  fun `datagrams go both ways through Send and Data indications and then through a channel`() {
    val client = client()
    val allocation = client.allocate()
    val answers = LinkedBlockingQueue<String>()
    client.socket.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(peer.address, peer.port)) { answers.add(String(it)) }
    client.createPermission(peer)
    client.socket.send("one".toByteArray(), peer)
    assertEquals("one", heard.poll(5, TimeUnit.SECONDS))
    assertEquals("re:one", answers.poll(5, TimeUnit.SECONDS))
    // TURN channel numbers lie in 0x4000 to 0x7FFF. Once the channel is bound, the same send call
    // goes through it, and the echo still reaches the listener registered for the peer's address.
    client.channelBind(0x4000.toChar(), peer)
    client.socket.send("two".toByteArray(), peer)
    assertEquals("re:two", answers.poll(5, TimeUnit.SECONDS))
    assertTrue(client.socket.channelsByPeer.containsKey(InetSocketAddress(peer.address, peer.port)))
    assertEquals(allocation, client.getActiveAllocationOrNull())
  }

  @Test
  fun `wrong credentials end in a TurnError that holds the server's error details`() {
    val error = assertThrows<TurnError> { client("wrong").allocate() }
    // The STUN ERROR-CODE attribute splits 401 into class 4 and number 1, so errorClass is
    // compared with 4.
    assertEquals(401, error.details!!.errorCode.code)
    assertEquals(4.toByte(), error.details!!.errorClass)
  }

  @Test
  fun `the keep-alive refreshes the allocation and re-binds a channel that is about to expire`() {
    val client = client()
    val allocation = client.allocate()
    client.channelBind(0x4001.toChar(), peer)
    val channel = client.socket.peersByChannel.getValue(0x4001.toChar())
    // Cutting both the allocation and the channel to 30 seconds puts them close to expiry, so the
    // assertions after the short run below hold only if the keep-alive refreshed the allocation
    // and re-bound the channel.
    client.allocation.set(allocation.copy(expiration = Instant.now().plusSeconds(30)))
    channel.updateChannelLifetimeFromNow(30)
    // The keep-alive runs with a 100 ms period until withTimeoutOrNull cancels it after 1.5 s,
    // which leaves room for several rounds; runBlocking holds the test thread until then.
    runBlocking { withTimeoutOrNull(1500) { TurnClientKeepAliveThread(client, lifetime, Duration.ofMillis(100))() } }
    val later = Instant.now().plus(Duration.ofMinutes(5))
    assertTrue(client.allocation.get()!!.expiration.isAfter(later))
    assertTrue(channel.expiration.get().isAfter(later))
    assertTrue(client.isKeepAliveThreadRunning.get())
  }
}
