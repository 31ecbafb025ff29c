// Stands in for the host platform: a map from a key to a collection of values.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MultiMap<K : Any, V> private constructor(private val map: MutableMap<K, MutableCollection<V>>) {
  operator fun get(key: K): Collection<V> = map[key] ?: emptyList()

  fun putValue(key: K, value: V) {
    map.getOrPut(key) { CopyOnWriteArrayList() }.add(value)
  }

  fun remove(key: K, value: V): Boolean = map[key]?.remove(value) ?: false

  companion object {
    @JvmStatic fun <K : Any, V> createConcurrent(): MultiMap<K, V> = MultiMap(ConcurrentHashMap())
  }
}
