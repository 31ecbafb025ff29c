// Stands in for the host platform: an update that a MergingUpdateQueue runs.
package com.intellij.util.ui.update


abstract class Update(val identity: Any) : Runnable {
  companion object {
    @JvmStatic
    fun create(identity: Any, runnable: Runnable): Update = object : Update(identity) {
      override fun run() = runnable.run()
    }
  }
}
