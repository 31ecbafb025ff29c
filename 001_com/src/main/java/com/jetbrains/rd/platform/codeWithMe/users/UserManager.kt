/*
 * Extension helpers classify each user model by comparing its client id with the host and local
 * ids, and a deprecated routine runs an action once per non-host user under that user's client id.
 */
package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import kotlin.DeprecationLevel

/**
 * A new ClientId is built from the raw value on every access.
 */
val RdUserModel.clientId: ClientId
  get() = ClientId(clientIdValue)

fun RdUserModel.isHost() = clientId == ClientId.defaultLocalId

fun RdUserModel.isMe() = clientId == ClientId.localId

/**
 * The first matching user is returned, or null when no user is the host.
 */
fun UserManager.getHost(): RdUserModel? = users.find { it.isHost() }

val UserManager.isInFullSync: Boolean
  get() = users.any { isFullSyncWith(it) }

@Deprecated(
  message = "Use ClientSessionsManager.forEachGuestAppSession {}, or ClientSessionsManager.forEachGuestProjectSession(project) {}",
  level = DeprecationLevel.ERROR)
fun broadcastToAllGuests(project: Project, actionBlock: () -> Unit) {
  for (user in UserManager.getInstance(project).users) {
    if (user.isHost()) continue
    // a failing action is logged so that the remaining guests are still processed
    ClientId.withClientId(user.clientId) {
      runCatching { actionBlock() }.getOrLogException(logger<UserManager>())
    }
  }
}
