package com.jetbrains.rd.platform.codeWithMe.network.quic

import java.net.InetSocketAddress

// What StunConnector reads from a datagram that a STUN server sent.
internal val ByteArray.isSuccess: Boolean get() = throw NotImplementedError("001_com: STUN reflexive address and server filtering work")
internal val ByteArray.valid: Boolean get() = throw NotImplementedError("001_com: STUN reflexive address and server filtering work")
internal val ByteArray.address: InetSocketAddress? get() = throw NotImplementedError("001_com: STUN reflexive address and server filtering work")
