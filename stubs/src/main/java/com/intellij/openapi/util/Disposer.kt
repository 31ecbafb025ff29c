// Stands in for the host platform: the tree of disposables; disposing a parent disposes its children first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) = synchronized(this) {
    // Registering under a parent that is already disposed is accepted here, and the child is then
    // never disposed; the platform rejects it with an exception.
    children.getOrPut(parent) { ArrayList() }.add(child)
  }

  @JvmStatic
  fun newDisposable(parent: Disposable, debugName: String): Disposable =
    object : Disposable {
      override fun dispose() {}
      override fun toString() = debugName
    }.also { register(parent, it) }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    kids.reversed().forEach { dispose(it) }
    disposable.dispose()
  }
}
