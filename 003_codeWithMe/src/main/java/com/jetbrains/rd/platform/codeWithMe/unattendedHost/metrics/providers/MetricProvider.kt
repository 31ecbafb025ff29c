/*
 * Providers return named metrics; the shared helper grades a value against warning and critical
 * thresholds.
 */
package com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.Metric
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus

interface MetricProvider {
  val id: String
  fun getMetrics(): Map<String, Metric>

  companion object {
    // Both bounds are inclusive and critical is checked first: with 0.8 and 0.9, a value of 0.9 is
    // CRITICAL, 0.85 WARNING and 0.5 NORMAL.
    fun calculateMetricStatus(value: Double, warning: Double, critical: Double): MetricsStatus = when {
      value >= critical -> MetricsStatus.CRITICAL
      value >= warning -> MetricsStatus.WARNING
      else -> MetricsStatus.NORMAL
    }
  }
}

internal class CpuMetricsProvider {
  companion object {
    val LOG: Logger = Logger.getInstance(CpuMetricsProvider::class.java)
  }
}
