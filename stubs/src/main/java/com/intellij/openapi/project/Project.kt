// Stands in for the host platform: an open project, the owner of project services.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Disposer

open class Project(val name: String = "project") : ComponentManager() {
  val messageBus = com.intellij.util.messages.MessageBus()

  init {
    Disposer.register(ApplicationManager.getApplication(), this)
  }

  override fun toString() = "Project($name)"
}

interface DumbAware
