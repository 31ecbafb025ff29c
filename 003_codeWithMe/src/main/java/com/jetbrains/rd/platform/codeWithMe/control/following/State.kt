package com.jetbrains.rd.platform.codeWithMe.control.following

/** The follow state of the local user. */
enum class State {
  NONE,
  FOLLOWING,
  FULL_SYNC,
  FOLLOWED_BY,
  FOLLOWING_STOPPED,
  FULL_SYNC_STOPPED
}
