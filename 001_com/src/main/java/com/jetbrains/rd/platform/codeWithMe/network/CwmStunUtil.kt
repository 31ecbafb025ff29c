package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.codeWithMe.model.IceServer
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl

object CwmStunUtil {
  // Servers without credentials whose URL is a STUN URL over UDP or with no transport given
  fun filterSimpleStunServers(servers: List<IceServer>): List<StunTurnUrl> {
    return servers.filter { it.username == null && it.credential == null }.mapNotNull { StunTurnUrl.tryParse(it.url) }.filter { it.protocol == StunTurnUrl.Protocol.STUN && (it.transport == null || it.transport == StunTurnUrl.Transport.UDP) }
  }

  // Servers with both credentials whose URL is a TURN URL over UDP or with no transport given
  fun filterTurnServers(servers: List<IceServer>): List<IceServer> {
    return servers.filter { it.username != null && it.credential != null }.filter { it ->
      val stunTurnUrl = StunTurnUrl.tryParse(it.url)
      stunTurnUrl != null && stunTurnUrl.protocol == StunTurnUrl.Protocol.TURN && (stunTurnUrl.transport == null || stunTurnUrl.transport == StunTurnUrl.Transport.UDP)
    }
  }
}
