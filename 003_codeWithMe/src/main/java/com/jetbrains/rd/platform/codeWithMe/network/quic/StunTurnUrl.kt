/*
 * Parses a STUN or TURN URL with a regular expression, falling back to the scheme's default port
 * when none is given.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

/** A STUN or TURN server URL: `stun:host[:port]`, `stuns:`, `turn:` or `turns:`, with an optional `?transport=udp|tcp`. */
data class StunTurnUrl(val protocol: Protocol, val host: String, val port: Int?, val transport: Transport?) {
  enum class Protocol(val defaultPort: Int) { STUN(3478), STUNS(5349), TURN(3478), TURNS(5349) }
  enum class Transport { UDP, TCP }

  val portNotNull: Int get() = port ?: protocol.defaultPort

  companion object {
    /**
     * Case is ignored here, so the scheme and transport are upper-cased before valueOf.
     */
    private val regex = Regex("(stuns?|turns?):(\\[[0-9a-fA-F:.]+]|[^:?\\[\\]/]+)(?::(\\d{1,5}))?(?:\\?transport=(udp|tcp))?",
                              RegexOption.IGNORE_CASE)

    fun tryParse(url: String): StunTurnUrl? {
      val match = regex.matchEntire(url.trim()) ?: return null
      val (scheme, host, port, transport) = match.destructured
      // A port outside 1..65535 fails the whole parse, while no port gives null: "stun:relay:0"
      // returns null and "stun:relay" parses with portNotNull 3478.
      return StunTurnUrl(Protocol.valueOf(scheme.uppercase()), host.removePrefix("[").removeSuffix("]"),
                         port.toIntOrNull()?.takeIf { it in 1..65535 } ?: if (port.isEmpty()) null else return null,
                         transport.ifEmpty { null }?.let { Transport.valueOf(it.uppercase()) })
    }
  }
}
