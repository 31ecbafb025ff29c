// Stands in for the host platform: typed fields and values of statistics events.
package com.intellij.internal.statistic.eventLog.events

abstract class EventField<T>(val name: String)

class EnumEventField<T : Enum<*>>(name: String, val enumClass: Class<T>) : EventField<T>(name)

class ObjectEventField(name: String, vararg val fields: EventField<*>) : EventField<ObjectEventData>(name)

data class EventPair<T>(val field: EventField<T>, val data: T)

data class ObjectEventData(val values: List<EventPair<*>>)

object EventFields {
  @JvmStatic fun <T : Enum<*>> Enum(name: String, enumClass: Class<T>) = EnumEventField(name, enumClass)
}
