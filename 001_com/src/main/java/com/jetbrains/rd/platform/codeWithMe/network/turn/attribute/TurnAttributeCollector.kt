/*
 * Extension functions read typed STUN/TURN attributes out of ice4j messages. The required getters
 * throw TurnError when an attribute is missing, while the error-code getter logs a warning and
 * returns null instead. The three XOR address getters decode their address with a mask built from
 * the magic cookie and the message's own transaction ID, so each call depends on that message's
 * transactionID.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn.attribute

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnError
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnMessageUtil
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.DataAttribute
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.LifetimeAttribute
import org.ice4j.attribute.NonceAttribute
import org.ice4j.attribute.RealmAttribute
import org.ice4j.attribute.XorMappedAddressAttribute
import org.ice4j.attribute.XorPeerAddressAttribute
import org.ice4j.attribute.XorRelayedAddressAttribute
import org.ice4j.message.Message
import java.nio.ByteBuffer

object TurnAttributeCollector {
    /**
     * Used only by getAttributeOrNull's warning.
     */
    private val logger = Logger.getInstance(TurnAttributeCollector::class.java)

    /**
     * The same per-message mask serves the relayed, mapped and peer addresses, so all three decode
     * the same way.
     */
    fun Message.getRelayedAddress(): TransportAddress {
        return getAttributeOrThrow<XorRelayedAddressAttribute>(Attribute.XOR_RELAYED_ADDRESS)
            .applyXor(xorMask)
    }

    fun Message.getMappedAddress(): TransportAddress {
        return getAttributeOrThrow<XorMappedAddressAttribute>(Attribute.XOR_MAPPED_ADDRESS)
            .applyXor(xorMask)
    }

    fun Message.getPeerAddress(): TransportAddress {
        return getAttributeOrThrow<XorPeerAddressAttribute>(Attribute.XOR_PEER_ADDRESS)
            .applyXor(xorMask)
    }

    fun Message.getData(): ByteArray =
        getAttributeOrThrow<DataAttribute>(Attribute.DATA).data

    fun Message.getRealm(): ByteArray =
        getAttributeOrThrow<RealmAttribute>(Attribute.REALM).realm

    fun Message.getNonce(): ByteArray =
        getAttributeOrThrow<NonceAttribute>(Attribute.NONCE).nonce

    fun Message.getLifetime(): Int {
        return getAttributeOrThrow<LifetimeAttribute>(Attribute.LIFETIME).lifetime
    }

    /**
     * ERROR-CODE is optional here, so a response without it yields null rather than a TurnError;
     * any other failure path is left to the caller.
     */
    fun Message.getErrorDetails(): ErrorDetails? {
        return getAttributeOrNull<ErrorCodeAttribute>(Attribute.ERROR_CODE)?.let {
            ErrorDetails(
                it.errorCode,
                it.errorNumber,
                it.errorClass,
                it.reasonPhrase
            )
        }
    }

    // Returns the attribute of the given type, or throws a TurnError when it is absent or of another class.
    private inline fun <reified T> Message.getAttributeOrThrow(attributeType: Char): T =
        getAttribute(attributeType) as? T
            ?: throw TurnError("${T::class.java.name} not found in the message: ${TurnMessageUtil.toHex(messageType)}")

    // Returns the attribute of the given type, or logs a warning and returns null when it is absent or of another class.
    private inline fun <reified T> Message.getAttributeOrNull(attributeType: Char): T? =
        getAttribute(attributeType) as? T ?: run {
            logger.warn("${T::class.java.name} not found in the message: ${TurnMessageUtil.toHex(messageType)}")
            null
        }

    /**
     * A new 16-byte buffer is built on each access: the 4-byte magic cookie, then the 12-byte
     * transaction ID. An ID longer than 12 bytes would make put throw BufferOverflowException.
     */
    private val Message.xorMask get() = ByteBuffer.allocate(16).apply {
        put(Message.MAGIC_COOKIE)
        put(transactionID)
    }.array()
}
