package com.jetbrains.rd.platform.codeWithMe.network.turn.message.indication

import org.ice4j.TransportAddress
import org.ice4j.message.Indication
import org.ice4j.message.MessageFactory
import org.ice4j.stack.TransactionID

/** A Send indication that carries [data] to [peerAddress] through the TURN server. */
class SendIndication(private val peerAddress: TransportAddress, private val data: ByteArray) {
  fun create(): Indication {
    val transactionId = TransactionID.createNewTransactionID().bytes
    return MessageFactory.createSendIndication(peerAddress, data, transactionId).apply { transactionID = transactionId }
  }
}
