package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.codeWithMe.config.IceServerConfig
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl

object CwmStunUtil {
    // Servers without credentials whose url parses as STUN over UDP or with no transport given
    fun filterSimpleStunServers(servers: List<IceServerConfig>): List<StunTurnUrl> = servers
        .filter { it.username == null && it.credential == null }
        .mapNotNull { StunTurnUrl.tryParse(it.url) }
        .filter { it.protocol == StunTurnUrl.Protocol.STUN }
        .filter { it.transport == StunTurnUrl.Transport.UDP || it.transport == null }

    // Servers with both credentials whose url parses as TURN over UDP or with no transport given
    fun filterTurnServers(servers: List<IceServerConfig>): List<IceServerConfig> = servers
        .filter { it.username != null && it.credential != null }
        .filter {
            val url = StunTurnUrl.tryParse(it.url)
            url != null && url.protocol == StunTurnUrl.Protocol.TURN
                    && (url.transport == StunTurnUrl.Transport.UDP ||
                    url.transport == null)
        }
}
