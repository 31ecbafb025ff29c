// Stands in for the rd framework: signals, properties and a viewable list that notify their subscribers.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>

  /** Calls [handler] with a lifetime that lasts until the next value. */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    val lifetimes = SequentialLifetimes(lifetime)
    advise(lifetime) { handler(lifetimes.next(), it) }
  }
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T)
}

fun <T> ISource<T>.adviseEternal(handler: (T) -> Unit) = advise(Lifetime.Eternal, handler)

class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    lifetime.bracketIfAlive({ handlers.add(handler) }, { handlers.remove(handler) })
  }
}

open class Property<T>(initial: T) : IProperty<T> {
  private val signal = Signal<T>()
  override val change: ISource<T> get() = signal

  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      signal.fire(newValue)
    }

  override fun set(newValue: T) {
    value = newValue
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handler(value)
    signal.advise(lifetime, handler)
  }
}

/** A list whose subscribers hear of every element added or removed, and of the present elements when they subscribe. */
class ViewableList<T> : AbstractMutableList<T>(), ISource<ViewableList.Event<T>> {
  data class Event<T>(val added: Boolean, val index: Int, val value: T)

  private val items = ArrayList<T>()
  private val signal = Signal<Event<T>>()

  override val size: Int get() = items.size
  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    signal.fire(Event(true, index, element))
  }

  override fun removeAt(index: Int): T = items.removeAt(index).also { signal.fire(Event(false, index, it)) }

  /**
   * In this stub, replacing an element fires a removal event and then an addition event, whereas
   * the rd framework's ViewableList reports a set as a single update event.
   */
  override fun set(index: Int, element: T): T = removeAt(index).also { add(index, element) }

  override fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) {
    if (!lifetime.isAlive) return
    items.forEachIndexed { index, item -> handler(Event(true, index, item)) }
    signal.advise(lifetime, handler)
  }
}

/** A map whose subscribers see each entry for as long as it stays, with a lifetime that ends when it goes. */
class ViewableMap<K : Any, V : Any> : AbstractMutableMap<K, V>() {
  private val items = LinkedHashMap<K, V>()
  private val added = Signal<Pair<K, V>>()
  private val removed = Signal<Pair<K, V>>()

  override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
    get() = items.entries.toMutableSet()

  override fun put(key: K, value: V): V? {
    val old = items.put(key, value)
    if (old === value) return old
    if (old != null) removed.fire(key to old)
    added.fire(key to value)
    return old
  }

  override fun remove(key: K): V? = items.remove(key)?.also { removed.fire(key to it) }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val lifetimes = HashMap<K, com.jetbrains.rd.util.lifetime.LifetimeDefinition>()
    fun add(key: K, value: V) {
      val entry = com.jetbrains.rd.util.lifetime.LifetimeDefinition(lifetime).also { lifetimes[key] = it }
      handler(entry, key, value)
    }
    items.toList().forEach { (key, value) -> add(key, value) }
    added.advise(lifetime) { (key, value) -> add(key, value) }
    removed.advise(lifetime) { (key, _) -> lifetimes.remove(key)?.terminate() }
  }
}
