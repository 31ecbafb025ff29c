// Stands in for the host platform: a map that also finds the keys of a value.
package com.intellij.util.containers

class BidirectionalMap<K, V> {
  private val map = HashMap<K, V>()
  private val keysByValue = HashMap<V, MutableList<K>>()

  operator fun get(key: K): V? = map[key]

  operator fun set(key: K, value: V) {
    remove(key)
    map[key] = value
    keysByValue.getOrPut(value) { ArrayList() }.add(key)
  }

  fun containsKey(key: K) = map.containsKey(key)

  fun getKeysByValue(value: V): List<K>? = keysByValue[value]

  fun remove(key: K): V? {
    val value = map.remove(key) ?: return null
    keysByValue[value]?.let { keys -> keys.remove(key); if (keys.isEmpty()) keysByValue.remove(value) }
    return value
  }
}
