/*
 * Groups a QUIC connection's lifetime, optional address and endpoint, and datagram socket into one
 * value compared by all four fields.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress

internal data class QuicConnectionInfo(
  val lifetimeDef: LifetimeDefinition,
  val address: InetSocketAddress?,
  val quicEndpoint: String?,
  val socket: IDatagramSocketWrapper
) {
  /**
   * Mixes the field hashes with multiplier 31, using 0 for a null address or endpoint.
   */
  override fun hashCode(): Int {
    var result = lifetimeDef.hashCode()
    result = 31 * result + (address?.hashCode() ?: 0)
    result = 31 * result + (quicEndpoint?.hashCode() ?: 0)
    result = 31 * result + socket.hashCode()
    return result
  }

  /**
   * Equal only when all four fields match; two nulls count as matching.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is QuicConnectionInfo) return false

    if (lifetimeDef != other.lifetimeDef) return false
    if (address != other.address) return false
    if (quicEndpoint != other.quicEndpoint) return false
    if (socket != other.socket) return false

    return true
  }
}
