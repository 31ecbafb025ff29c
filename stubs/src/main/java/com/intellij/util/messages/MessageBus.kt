// Stands in for the host platform: a message bus that delivers each published call to every subscriber of the topic.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

/**
 * Reaches only subscribers on this same bus; the platform also passes calls on the application bus
 * to project buses by default.
 */
class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(parent: Disposable): MessageBusConnection = MessageBusConnection().also { Disposer.register(parent, it) }

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(this, *(args ?: emptyArray()))
      subscribers.filter { it.first == topic }.forEach { method.invoke(it.second, *(args ?: emptyArray())) }
      null
    } as L

  inner class MessageBusConnection : Disposable {
    private val mine = ArrayList<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      val subscription = topic to handler
      mine.add(subscription)
      subscribers.add(subscription)
    }

    override fun dispose() {
      subscribers.removeAll(mine.toSet())
    }
  }
}
