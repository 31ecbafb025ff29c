/*
 * A metric prints as value, unit and status, such as "2.5 GB (WARNING)"; subclasses can override
 * the unit.
 */
package com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics

enum class MetricType { PERFORMANCE }

enum class MetricsStatus { NORMAL, WARNING, CRITICAL }

open class Metric(val type: MetricType, val status: MetricsStatus, val value: Double) {
  open fun unitOfMeasurement(): String = "GB"

  override fun toString() = "$value ${unitOfMeasurement()} ($status)"
}
