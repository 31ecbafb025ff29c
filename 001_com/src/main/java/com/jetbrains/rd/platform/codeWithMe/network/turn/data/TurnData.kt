package com.jetbrains.rd.platform.codeWithMe.network.turn.data

import org.ice4j.TransportAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant

enum class ChannelState { FREE, BOUND, TERMINATING }

/** A relayed address that the TURN server allocated, and until when it lasts. */
data class AllocationInfo(val relayedAddress: TransportAddress, val mappedAddress: TransportAddress?, val expiration: Instant) {
  // refreshed a minute before it expires
  fun isRefreshRequired(): Boolean = !Instant.now().isBefore(expiration.minus(Duration.ofMinutes(1)))
}

/** A permission for a peer's address, and until when it lasts. */
data class PermissionInfo(val peerAddress: InetSocketAddress, val expiration: Instant)
