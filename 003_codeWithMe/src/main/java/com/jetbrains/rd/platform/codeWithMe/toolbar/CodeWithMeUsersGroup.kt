package com.jetbrains.rd.platform.codeWithMe.toolbar

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.users.isHost

/** The session's users as the toolbar lists them. */
object CodeWithMeUsersGroup {
  /** The user's name, marked as the host's when [markHost] is set. */
  fun getName(user: RdUserModel, project: Project?, markHost: Boolean): String =
    if (markHost && isHost(user)) CodeWithMePlatformBundle.message("users.host.name", user.name) else user.name
}
