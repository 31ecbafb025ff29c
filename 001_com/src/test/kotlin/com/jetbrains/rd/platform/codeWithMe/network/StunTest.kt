/*
 * Tests STUN address discovery and the parsing and filtering of ICE server URLs. A real server
 * named by a system property must reflect the loopback socket's own address, and a server that
 * never answers gives null after the timeout. The filters keep stun URLs only when they use UDP
 * and carry no credentials, and turn URLs only when they use UDP and carry a user name and a
 * password.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.codeWithMe.model.IceServer
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunConnector
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Duration

class StunTest {
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun end() = lifetime.terminate()

  /**
   * Port 0 lets the system pick a free port.
   */
  private fun loopbackSocket() = DatagramSocketWrapper(lifetime, InetSocketAddress("127.0.0.1", 0))

  @Test
  fun `the reflexive address from the STUN server is the socket's own address on loopback`() {
    val socket = loopbackSocket()
    // The server URL is read from the cwm.stun.url system property.
    val servers = CwmStunUtil.filterSimpleStunServers(listOf(IceServer(System.getProperty("cwm.stun.url"))))
    // On loopback no address translation happens, so the reflexive address is the socket's own
    // local address.
    assertEquals(socket.localAddress, runBlocking { StunConnector.getStunnedAddress(lifetime, servers, socket) })
  }

  @Test
  fun `a silent server gives null after the timeout`() {
    // A bound socket that never replies gives a server address that answers nothing.
    DatagramSocket(0, java.net.InetAddress.getLoopbackAddress()).use { silent ->
      val url = StunTurnUrl.tryParse("stun:127.0.0.1:${silent.localPort}")!!
      // With a 700 ms timeout the call gives up and returns null.
      assertNull(runBlocking { StunConnector.getStunnedAddress(lifetime, listOf(url), loopbackSocket(), Duration.ofMillis(700)) })
    }
  }

  @Test
  fun `servers are filtered by credentials, scheme and transport`() {
    val servers = listOf(
      IceServer("stun:a.test"), IceServer("stun:b.test:3479?transport=udp"), IceServer("stun:c.test?transport=tcp"),
      IceServer("stuns:d.test"), IceServer("stun:e.test", "user", null), IceServer("http://f.test"), IceServer("stun:g.test:99999"),
      IceServer("turn:h.test", "user", "pass"), IceServer("turn:i.test?transport=tcp", "user", "pass"),
      IceServer("turns:j.test", "user", "pass"), IceServer("turn:k.test", "user", null), IceServer("turn:l.test:3480?transport=udp", "u", "p"),
    )
    // 3478 is the default port when none is given; c.test is dropped for tcp, d.test for stuns,
    // e.test for having a user name, and g.test because port 99999 is out of range.
    assertEquals(listOf("a.test" to 3478, "b.test" to 3479), CwmStunUtil.filterSimpleStunServers(servers).map { it.host to it.portNotNull })
    // i.test is dropped for tcp, j.test for turns, and k.test for having no password.
    assertEquals(listOf("turn:h.test", "turn:l.test:3480?transport=udp"), CwmStunUtil.filterTurnServers(servers).map { it.url })
    // turns defaults to port 5349, and a bracketed IPv6 host parses.
    assertEquals(5349, StunTurnUrl.tryParse("turns:[::1]")!!.portNotNull)
    // A URL with no host gives null.
    assertNull(StunTurnUrl.tryParse("stun:"))
  }
}
