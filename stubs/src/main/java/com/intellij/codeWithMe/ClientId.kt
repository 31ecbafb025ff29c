// Stands in for the host platform: the id of the client (host or guest) on whose behalf code runs.
package com.intellij.codeWithMe

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger

data class ClientId(val value: String) {
  override fun toString() = "ClientId($value)"

  companion object {
    val defaultLocalId: ClientId = ClientId("Host")
    /** The id of the local client: the host on the host's machine, the guest on a guest's. */
    @JvmStatic var localId: ClientId = defaultLocalId
    val clientIdLogger: Logger = Logger.getInstance(ClientId::class.java)
    val cachedService: ClientIdService? get() = ApplicationManager.getApplication().getService(ClientIdService::class.java)

    @JvmStatic
    val current: ClientId get() = cachedService?.clientIdValue?.let(::ClientId) ?: localId

    /** The current client id, or null where there is no client id service. */
    @JvmStatic
    val currentOrNull: ClientId? get() = cachedService?.let { current }

    @JvmStatic
    fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val service = cachedService ?: return action()
      val previous = service.clientIdValue
      service.clientIdValue = clientId?.value
      try {
        return action()
      } finally {
        service.clientIdValue = previous
      }
    }
  }
}

interface ClientIdService {
  var clientIdValue: String?
  fun isValid(clientId: ClientId?): Boolean

  /** The per-thread client id of this stand-in; every non-null id is valid. */
  class Local : ClientIdService {
    private val value = ThreadLocal<String?>()
    override var clientIdValue: String?
      get() = value.get()
      set(newValue) = value.set(newValue)

    override fun isValid(clientId: ClientId?) = clientId != null
  }
}
