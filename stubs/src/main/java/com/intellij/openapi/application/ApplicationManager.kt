// Stands in for the host platform: the application, the owner of application services and the UI thread.
package com.intellij.openapi.application

import com.intellij.codeWithMe.ClientIdService
import com.intellij.openapi.components.ComponentManager
import javax.swing.SwingUtilities

class Application : ComponentManager() {
  init {
    registerService(ClientIdService::class.java, ClientIdService.Local())
  }

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
  fun invokeAndWait(runnable: Runnable) =
    if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)
  fun executeOnPooledThread(runnable: Runnable) = java.util.concurrent.ForkJoinPool.commonPool().submit(runnable)
  fun isDispatchThread() = SwingUtilities.isEventDispatchThread()
  fun assertIsDispatchThread() = check(isDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}

object ApplicationManager {
  private val instance by lazy { Application() }

  @JvmStatic
  fun getApplication(): Application = instance
}
