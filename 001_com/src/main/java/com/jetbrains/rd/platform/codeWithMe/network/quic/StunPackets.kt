package com.jetbrains.rd.platform.codeWithMe.network.quic

import org.ice4j.attribute.Attribute
import org.ice4j.attribute.XorMappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.TransactionID
import java.net.InetSocketAddress
import java.nio.ByteBuffer

// What StunConnector sends to a STUN server and reads from its answers (RFC 5389).
private const val MAGIC_COOKIE = 0x2112A442

/** A Binding request with a new transaction id. */
internal fun bindingRequest(): ByteArray = MessageFactory.createBindingRequest().apply {
  transactionID = TransactionID.createNewTransactionID().bytes
}.encode(null)

/** The datagram is a Binding success response. */
internal val ByteArray.isSuccess: Boolean
  get() = size >= 2 && ByteBuffer.wrap(this).getChar(0) == Message.BINDING_SUCCESS_RESPONSE

/** The datagram is a whole STUN message: the magic cookie and a length that matches. */
internal val ByteArray.valid: Boolean
  get() = size >= 20 && ByteBuffer.wrap(this).getInt(4) == MAGIC_COOKIE && (ByteBuffer.wrap(this).getShort(2).toInt() and 0xffff) + 20 == size

/** The reflexive address of the answer's XOR-MAPPED-ADDRESS, or null when it has none. */
internal val ByteArray.address: InetSocketAddress?
  get() = runCatching {
    val message = Message.decode(this, 0, size)
    (message.getAttribute(Attribute.XOR_MAPPED_ADDRESS) as? XorMappedAddressAttribute)?.getAddress(message.transactionID)
  }.getOrNull()
