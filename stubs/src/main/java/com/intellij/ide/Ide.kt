// Stands in for the host platform: the browser launcher and the data contexts of components.
package com.intellij.ide

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.wm.WindowManager
import java.awt.Component

object BrowserUtil {
  /** The last address asked for; the stand-in prints it instead of starting a browser. */
  @JvmStatic var lastBrowsed: String? = null

  @JvmStatic
  fun browse(url: String) {
    lastBrowsed = url
    println("browse: $url")
  }
}

class DataManager {
  fun getDataContext(component: Component?): DataContext = DataContext { id ->
    when (id) {
      PlatformCoreDataKeys.CONTEXT_COMPONENT.name -> component
      CommonDataKeys.PROJECT.name -> component?.let { WindowManager.getInstance().findProject(it) }
      else -> null
    }
  }

  companion object {
    private val instance = DataManager()
    @JvmStatic fun getInstance() = instance
  }
}
