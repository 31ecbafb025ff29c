// Stands in for the host platform: a container that creates each service on first request and keeps it.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

abstract class ComponentManager : Disposable {
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> registerService(serviceClass: Class<T>, instance: T) = synchronized(services) {
    services[serviceClass] = instance
  }

  /**
   * Any class is created on request here; the platform's getService returns null for a class not
   * declared as a service.
   */
  fun <T : Any> getService(serviceClass: Class<T>): T {
    synchronized(services) { services[serviceClass]?.let { return serviceClass.cast(it) } }
    val constructor = serviceClass.declaredConstructors.first { c -> c.parameterTypes.all { it.isInstance(this) } }
    constructor.isAccessible = true
    val created = serviceClass.cast(constructor.newInstance(*Array(constructor.parameterCount) { this }))
    if (created is Disposable) Disposer.register(this, created)
    return synchronized(services) { serviceClass.cast(services.getOrPut(serviceClass) { created }) }
  }

  override fun dispose() {}
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
