// Stands in for the host platform: the application, the owner of application services and the UI thread.
package com.intellij.openapi.application

import com.intellij.codeWithMe.ClientIdService
import com.intellij.openapi.components.ComponentManager
import javax.swing.SwingUtilities

class Application : ComponentManager() {
  init {
    registerService(ClientIdService::class.java, ClientIdService.Local())
  }

  fun isDispatchThread() = SwingUtilities.isEventDispatchThread()
  fun assertIsDispatchThread() = check(isDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}

object ApplicationManager {
  private val instance by lazy { Application() }

  @JvmStatic
  fun getApplication(): Application = instance
}
