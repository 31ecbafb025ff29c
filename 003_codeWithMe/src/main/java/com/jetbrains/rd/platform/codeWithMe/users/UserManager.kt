package com.jetbrains.rd.platform.codeWithMe.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

/** The users of a project's session: who is here, who leads whom, and who is in full sync. */
class UserManager(@Suppress("UNUSED_PARAMETER") project: Project) {
  val users = ViewableList<RdUserModel>()
  /** The user whom the local user follows. */
  val lead = Property<RdUserModel?>(null)
  /** The users who follow the local user. */
  val followers = ViewableList<RdUserModel>()
  val me = Property<RdUserModel?>(null)
  val sessionEnabled = Property(false)
  val fullSyncUsers = HashSet<RdUserModel>()

  fun isFullSyncWith(user: RdUserModel): Boolean = user in fullSyncUsers

  companion object {
    fun getInstance(project: Project): UserManager = project.getService(UserManager::class.java)
  }
}

fun isHost(user: RdUserModel): Boolean = ClientId(user.clientIdValue) == ClientId.defaultLocalId

/** Which tool window is active for the lead and for the local user. */
class UserFocusManager(@Suppress("UNUSED_PARAMETER") project: Project) {
  @Volatile var leadActiveToolWindowId: String? = null
  @Volatile var currentActiveToolWindowId: String? = null

  companion object {
    fun getInstance(project: Project): UserFocusManager = project.getService(UserFocusManager::class.java)
  }
}
