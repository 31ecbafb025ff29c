/*
 * Implements the client side of TURN allocations over a dedicated socket: each operation goes
 * through request, which sends a STUN message, blocks for the answer matched by transaction id and
 * retries once with long-term credentials when the server asks for them. The socket's message
 * subscription delivers answers to waiting requests through the answers map; Data indications are
 * unwrapped and handed back to the socket for delivery to peer handlers. Successful operations
 * record their results in state shared with the socket: the allocation, permissions by peer and
 * channels.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getData
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getErrorDetails
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getLifetime
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getMappedAddress
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getNonce
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getPeerAddress
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getRealm
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getRelayedAddress
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.AllocationInfo
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.ChannelInfo
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.ChannelState
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.PermissionInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import org.ice4j.TransportAddress
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.security.LongTermCredential
import org.ice4j.security.LongTermCredentialSession
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * A TURN client (RFC 5766) over [socket]: it allocates a relayed address with long-term credentials (the first
 * answer, 401, brings the realm and the nonce), creates permissions, binds channels and refreshes the allocation.
 */
class TurnClient(val lifetime: Lifetime, val serverAddress: InetSocketAddress, private val username: String,
                 private val password: String, private val timeout: Duration = Duration.ofSeconds(5)) {
  /**
   * Encodes outgoing requests and holds the credentials manager that the long-term session
   * registers with.
   */
  private val stunStack = StunStack()
  val socket = TurnDatagramSocketWrapper(lifetime, serverAddress, stunStack)
  val isKeepAliveThreadRunning = AtomicBoolean(false)
  val allocation = AtomicReference<AllocationInfo?>(null)
  private var session: LongTermCredentialSession? = null
  /**
   * Keyed by ByteBuffer because it compares content, so a response's transaction-id bytes find the
   * future of the request that sent them.
   */
  private val answers = ConcurrentHashMap<ByteBuffer, CompletableFuture<Message>>()

  init {
    // An answer nobody waits for, such as one after a timeout, finds no future and is dropped.
    socket.adviseOnSpecificMessages(lifetime, ANSWER_TYPES) { answers[ByteBuffer.wrap(it.transactionID)]?.complete(it) }
    socket.adviseOnSpecificMessages(lifetime, arrayOf(Message.DATA_INDICATION)) {
      socket.dispatchDataFromPeer(plain(it.getPeerAddress()), it.getData())
    }
  }

  fun allocate(): AllocationInfo {
    // 17 is the protocol number of UDP in REQUESTED-TRANSPORT.
    val response = request { MessageFactory.createAllocateRequest(UDP, false) }
    return AllocationInfo(response.getRelayedAddress(), response.getMappedAddress(), expiration(response)).also { allocation.set(it) }
  }

  fun refreshAllocation() {
    val response = request { MessageFactory.createRefreshRequest() }
    // Without a prior allocate the request is still sent but nothing is stored, since updateAndGet
    // keeps null.
    allocation.updateAndGet { it?.copy(expiration = expiration(response)) }
  }

  fun createPermission(peerAddress: TransportAddress) {
    request { MessageFactory.createCreatePermissionRequest(peerAddress, it) }
    // Recorded with an expiry 5 minutes after the answer arrives.
    socket.permissionsByPeer[plain(peerAddress)] = PermissionInfo(peerAddress, Instant.now().plus(PERMISSION_LIFETIME))
  }

  /** Binds [channelNumber] (0x4000 to 0x7FFF) to the peer, or refreshes the binding; datagrams to the peer then go over it. */
  fun channelBind(channelNumber: Char, peerAddress: TransportAddress) {
    request { MessageFactory.createChannelBindRequest(channelNumber, peerAddress, it) }
    val peer = plain(peerAddress)
    // An existing binding for the channel number is reused, so a second bind refreshes it; a new
    // one lives on a lifetime nested in the client's.
    val info = socket.peersByChannel.getOrPut(channelNumber) { ChannelInfo(lifetime.createNested(), channelNumber, peer) }
    info.updateChannelLifetimeFromNow()
    info.state.set(ChannelState.BOUND)
    socket.channelsByPeer[peer] = info
  }

  /**
   * False with no allocation, an expired one or an ended client lifetime.
   */
  fun isActiveAllocationAlive(): Boolean = lifetime.isAlive && allocation.get()?.expiration?.isAfter(Instant.now()) == true

  fun getActiveAllocationOrNull(): AllocationInfo? = if (isActiveAllocationAlive()) allocation.get() else null

  // Sends a request and waits for its answer; an answer that asks for (new) credentials is answered once more.
  private fun request(create: (ByteArray) -> Request): Message {
    // Two attempts: the first may be refused with 401 (unauthorized) or 438 (stale nonce), and the
    // second then carries the new realm and nonce.
    for (attempt in 0..1) {
      val transactionId = TransactionID.createNewTransactionID().bytes
      val request = create(transactionId).apply { transactionID = transactionId }
      // No credentials before the first authentication; afterwards every request carries the
      // session's credentials from the start.
      session?.addAttributes(request)
      val key = ByteBuffer.wrap(transactionId)
      // Registered before sending so an answer that comes back at once is not missed.
      val answer = CompletableFuture<Message>().also { answers[key] = it }
      val response = try {
        socket.send(request.encode(stunStack), serverAddress)
        answer.get(timeout.toMillis(), TimeUnit.MILLISECONDS)
      } catch (e: TimeoutException) {
        throw TurnError("No answer from the TURN server $serverAddress within $timeout")
      } finally {
        // Removed on success, timeout or send failure alike.
        answers.remove(key)
      }
      if (!Message.isErrorResponseType(response.messageType)) return response
      val details = response.getErrorDetails()
      if (attempt == 0 && details?.errorCode?.code in AUTHENTICATE) {
        val realm = response.getRealm()
        // A session for the same realm is kept and only its nonce renewed; a new realm gets a new
        // session registered with the stack's credentials manager.
        val current = session?.takeIf { it.realmEquals(realm) }
                      ?: LongTermCredentialSession(LongTermCredential(username, password), realm)
                        .also { stunStack.credentialsManager.registerAuthority(it) }
        current.nonce = response.getNonce()
        session = current
        continue
      }
      throw TurnError("The TURN server refused ${TurnMessageUtil.toHex(request.messageType)}: $details", details)
    }
    throw TurnError("The TURN server $serverAddress did not accept the credentials of $username")
  }

  /**
   * A LIFETIME of 600 seconds gives an expiry ten minutes after the answer was handled.
   */
  private fun expiration(response: Message): Instant = Instant.now().plusSeconds(response.getLifetime().toLong())

  /**
   * Rebuilds from IP and port so map keys are plain InetSocketAddress values whatever subclass
   * comes in.
   */
  private fun plain(address: InetSocketAddress) = InetSocketAddress(address.address, address.port)

  companion object {
    val logger = Logger.getInstance(TurnClient::class.java)
    private const val UDP: Byte = 17
    private val AUTHENTICATE = setOf(401, 438)
    private val PERMISSION_LIFETIME = Duration.ofMinutes(5)
    private val ANSWER_TYPES = arrayOf(
      Message.ALLOCATE_RESPONSE, Message.ALLOCATE_ERROR_RESPONSE, Message.REFRESH_RESPONSE, Message.REFRESH_ERROR_RESPONSE,
      Message.CREATEPERMISSION_RESPONSE, Message.CREATEPERMISSION_ERROR_RESPONSE, Message.CHANNELBIND_RESPONSE,
      Message.CHANNELBIND_ERROR_RESPONSE)
  }
}
