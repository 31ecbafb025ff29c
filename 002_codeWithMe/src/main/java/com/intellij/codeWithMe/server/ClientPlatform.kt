package com.intellij.codeWithMe.server

/**
 * The operating system of a host or a guest, so the lobby can offer a compatible client and JRE.
 */
enum class ClientPlatform {
  WINDOWS,
  MAC,
  LINUX
}
