/*
 * Relays UDP traffic to peers through a TURN server over one underlying socket. Outgoing packets
 * go out in one of three ways: framed on a bound channel, sent raw to the server, or wrapped in a
 * STUN Send indication. Incoming packets from the server are either channel data, routed to a
 * per-peer handler or else to a fallback signal, or STUN messages, passed to the handlers
 * registered for their message type. Each handler stays registered only while the lifetime it was
 * given is alive. send reads channelsByPeer while incoming routing reads peersByChannel, so both
 * maps must describe the same channel bindings.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.TurnPacketEvent
import com.jetbrains.rd.platform.codeWithMe.network.turn.channel.TurnChannelPacketUtils
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.ChannelInfo
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.PermissionInfo
import com.jetbrains.rd.platform.codeWithMe.network.turn.message.indication.SendIndication
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import org.ice4j.StunException
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.message.Message
import org.ice4j.stack.StunStack
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class TurnDatagramSocketWrapper(lifetime: Lifetime, private val turnServerAddress: InetSocketAddress, val stunStack: StunStack) :
  IDatagramSocketWrapper {
  val socket = DatagramSocketWrapper(lifetime)
  /**
   * Keyed by peer address and consulted by send to decide whether a packet can use channel
   * framing.
   */
  val channelsByPeer = ConcurrentHashMap<InetSocketAddress, ChannelInfo>()
  val permissionsByPeer = ConcurrentHashMap<InetSocketAddress, PermissionInfo>()
  /**
   * Holds at most one handler per peer address; registering again for the same address replaces
   * the previous handler.
   */
  val advisesByPeer = ConcurrentHashMap<InetSocketAddress, (ByteArray) -> Unit>()
  /**
   * Keyed by channel number and consulted for incoming packets to find which peer a channel's data
   * belongs to.
   */
  val peersByChannel = ConcurrentHashMap<Char, ChannelInfo>()
  val remainingPacketsAdvise = Signal<TurnPacketEvent>()
  private val messageEvents = MultiMap.createConcurrent<Char, (Message) -> Unit>()
  val lifetime = lifetime

  /**
   * Data from a peer with no registered handler is not dropped but fired on remainingPacketsAdvise
   * with its source address.
   */
  fun dispatchDataFromPeer(peerAddress: InetSocketAddress, data: ByteArray) {
    val advises = advisesByPeer[peerAddress]
    if (advises != null) {
      advises(data)
    }
    else {
      remainingPacketsAdvise.fire(TurnPacketEvent(peerAddress, data))
    }
  }

  override fun getLocalAddress(): InetSocketAddress? {
    return socket.getLocalAddress()
  }

  fun adviseOnSpecificMessages(adviseLifetime: Lifetime, messageTypes: Array<Char>, handler: (Message) -> Unit) {
    messageTypes.forEach { adviseOnSpecificMessage(adviseLifetime, it, handler) }
  }

  override fun adviseOnRemainingPackets(adviseLifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remainingPacketsAdvise.advise(adviseLifetime) {
      handler(it.address, it.data)
    }
  }

  override fun adviseOnSpecificAddressPackets(adviseLifetime: Lifetime, address: InetSocketAddress,
                                              handler: (ByteArray) -> Unit) {
    // The handler is installed only if the lifetime is still alive, and the address entry is
    // removed when that lifetime terminates.
    adviseLifetime.bracketIfAlive({
                                    advisesByPeer[address] = handler
                                  }, { advisesByPeer.remove(address) })
  }

  /**
   * Checks run in order: a bound channel wins, then the server's own address, and any other
   * address falls back to a Send indication. Either way, peer traffic is always sent to
   * turnServerAddress.
   */
  override fun send(buffer: ByteArray, address: InetSocketAddress) {
    val channelInfo = channelsByPeer[address]
    if (channelInfo != null) {
      if (logger.isTraceEnabled) logger.trace("throw packet on channel \"${channelInfo.channelNumber.toHex()}\" to address (${address}")
      socket.send(TurnChannelPacketUtils.formatPacket(channelInfo.channelNumber, buffer), turnServerAddress)
    }
    else if (address == turnServerAddress) {
      if (logger.isTraceEnabled) logger.trace("send packet to TURN server address (${address}")
      socket.send(buffer, address)
    }
    else {
      if (logger.isTraceEnabled) logger.trace("create indication to send packet to address \"${address}")
      val transportAddress = TransportAddress(address, Transport.UDP)
      val indication = SendIndication(transportAddress, buffer).create()
      socket.send(indication.encode(stunStack), turnServerAddress)
    }
  }

  private fun turnServerPacketHandler(packet: ByteArray) {
    // The channel number is read before the packet type is known; only a number matching a bound
    // channel marks the packet as channel data.
    val channelNumber = TurnChannelPacketUtils.getChannelNumberFromPacket(packet)
    if (peersByChannel.containsKey(channelNumber)) {
      //if it is data not from TURN server just send it peer
      val channelInfo = peersByChannel.getValue(channelNumber)
      val data = TurnChannelPacketUtils.getDataFromPacket(packet)
      if (logger.isTraceEnabled) logger.trace("dispatches packet to peer \"${channelInfo}")
      dispatchDataFromPeer(channelInfo.peerAddress, data)
      return
    }

    val message: Message
    try {
      // Anything that is not channel data on a known channel is decoded as a STUN message; packets
      // that fail to decode are logged and dropped.
      message = Message.decode(packet, 0, packet.size)
    }
    catch (e: StunException) {
      logger.error("", e)
      return
    }
    // The MultiMap returns an empty collection for a type with no handlers, so the warning below
    // fires instead of a null failure.
    val messageEvents = messageEvents[message.messageType]
    if (logger.isDebugEnabled) logger.debug("message (\"${message.messageType.toHex()}\") sends to ${messageEvents.size} events advises")
    if (messageEvents.isEmpty()) {
      logger.warn("Can't handle message from TURN server \"${message.messageType.toHex()}")
    }
    else {
      messageEvents.forEach {
        it(message)
      }
    }
  }

  private fun adviseOnSpecificMessage(adviseLifetime: Lifetime, messageType: Char, handler: (Message) -> Unit) {
    adviseLifetime.bracketIfAlive({
                                    messageEvents.putValue(messageType, handler)
                                  }, {
                                    // Removes only this handler, leaving other handlers registered
                                    // for the same message type.
                                    messageEvents.remove(messageType, handler)
                                  })
  }

  /**
   * Renders the 16-bit value as four zero-padded hex digits for logs, so channel 0x4001 prints as
   * "4001".
   */
  private fun Char.toHex() = String.format("%04x", this.toShort())

  companion object {
    private val logger = Logger.getInstance(TurnDatagramSocketWrapper::class.java)
  }

  init {
    logger.info("create TURN datagram socket with turn server address ${turnServerAddress}")
    // Runs after every property above is initialized, so packets arriving from the server find the
    // maps and socket ready. Only packets from turnServerAddress reach the handler.
    socket.adviseOnSpecificAddressPackets(lifetime, turnServerAddress) {
      turnServerPacketHandler(it)
    }
  }
}
