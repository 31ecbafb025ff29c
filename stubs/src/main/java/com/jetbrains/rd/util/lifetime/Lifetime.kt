// Stands in for the rd framework: lifetimes that run their termination actions in reverse order.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile
  private var alive = true

  val isAlive: Boolean get() = alive

  fun onTermination(action: () -> Unit) {
    val now = synchronized(actions) { if (alive) actions.add(action).let { false } else true }
    if (now) action()
  }

  fun <T> bracketIfAlive(opening: () -> T, closing: () -> Unit): T? {
    if (!alive) return null
    val result = opening()
    onTermination(closing)
    return result
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition(this)

  protected fun terminateActions() {
    val toRun = synchronized(actions) {
      if (!alive) return
      alive = false
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
    val eternal: Lifetime
      @JvmName("eternal") get() = Eternal
  }
}

class LifetimeDefinition(parent: Lifetime? = null) : Lifetime() {
  val lifetime: Lifetime get() = this

  init {
    parent?.onTermination { terminate() }
  }

  /**
   * In this stub, terminate returns nothing, whereas the rd framework's
   * LifetimeDefinition.terminate returns a Boolean that tells whether this call ended the
   * lifetime.
   */
  fun terminate() = terminateActions()
}

class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  fun next(): LifetimeDefinition {
    terminateCurrent()
    return LifetimeDefinition(parent).also { current = it }
  }

  fun terminateCurrent() {
    current?.terminate()
    current = null
  }
}

val Lifetime.isAlive: Boolean get() = this.isAlive
val Lifetime.isNotAlive: Boolean get() = !this.isAlive
fun Lifetime.onTermination(action: () -> Unit) = this.onTermination(action)

inline fun <T> Lifetime.usingNested(action: (LifetimeDefinition) -> T): T {
  val nested = createNested()
  try {
    return action(nested)
  } finally {
    nested.terminate()
  }
}
