/*
 * Checks three record formats against known values: the statistics entries built from a set of
 * permissions, the six memory metrics read from the running machine, and the binary layout that
 * FileInfo writes to a DataOutputStream. The first two tests read library structures back. The
 * third decodes the written bytes by hand, so any change in the order or type of the written
 * fields breaks it.
 */
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.jetbrains.rd.platform.codeWithMe.files.FileInfo
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rd.platform.codeWithMe.statistics.PermissionStatisticsData
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers.MemoryMetricsProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Date

class RecordsAndMetricsTest {
  @Test
  fun `permission statistics carry the five permissions as enum fields`() {
    // getStatisticsData gives one entry per permission, in constructor order, each pairing the
    // enum value with an EnumEventField for that enum's class.
    val data = PermissionStatisticsData(PermissionsMode.CUSTOM, FileAccessLevel.WRITE, TerminalAccessLevel.READ,
                                        RunAccessLevel.NONE, ToolWindowAccessLevel.WRITE).getStatisticsData()
    val values = listOf(PermissionsMode.CUSTOM, FileAccessLevel.WRITE, TerminalAccessLevel.READ, RunAccessLevel.NONE,
                        ToolWindowAccessLevel.WRITE)
    assertEquals(values, data.values.map { it.data })
    assertEquals(values.map { it.javaClass }, data.values.map { (it.field as EnumEventField<*>).enumClass })
    // The five field names are distinct, so no two permissions share a key.
    assertEquals(5, data.values.map { it.field.name }.toSet().size)
    val fields = PermissionStatisticsData.PERMISSIONS_FIELD
    // Both grouped fields hold the same five fields in the same order and differ only by name.
    assertEquals(data.values.map { it.field }, fields.fields.toList())
    assertEquals(fields.fields.toList(), PermissionStatisticsData.PERMISSIONS_CHANGED_FIELD.fields.toList())
    assertNotEquals(fields.name, PermissionStatisticsData.PERMISSIONS_CHANGED_FIELD.name)
  }

  @Test
  fun `memory metrics of this machine`() {
    // The values come from this machine, so only the relations between them are checked, not exact
    // numbers.
    val metrics = MemoryMetricsProvider().getMetrics()
    val total = metrics.getValue(MemoryMetricsProvider.TOTAL_MEMORY_GB).value
    val used = metrics.getValue(MemoryMetricsProvider.USED_MEMORY_GB).value
    assertTrue(total > used && used > 0, "total $total, used $used")
    // The percentage is 100 × used / total; e.g. 4 of 16 GB gives 25.0, matched within 1e-9.
    assertEquals(100 * used / total, metrics.getValue(MemoryMetricsProvider.USED_MEMORY_PERCENTAGE).value, 1e-9)
    val jvmMax = metrics.getValue(MemoryMetricsProvider.MAX_AVAILABLE_JVM_MEMORY_GB).value
    val jvmUsed = metrics.getValue(MemoryMetricsProvider.USED_JVM_MEMORY_GB).value
    assertTrue(jvmMax > jvmUsed && jvmUsed > 0)
    val percentage = metrics.getValue(MemoryMetricsProvider.USED_JVM_MEMORY_PERCENTAGE)
    // The JVM usage status is expected to be WARNING at or above 95 percent and NORMAL below that;
    // CRITICAL is not expected at all.
    assertEquals(if (percentage.value >= 95.0) MetricsStatus.WARNING else MetricsStatus.NORMAL, percentage.status)
    assertEquals(6, metrics.size)
  }

  @Test
  fun `a file record reads back field by field`() {
    val bytes = ByteArrayOutputStream()
    // The record starts with the last constructor argument, then the two strings, then the date in
    // whole seconds (1_700_000_000_123 ms becomes 1_700_000_000, dropping the 123 ms), then the
    // int and the boolean.
    FileInfo("a.txt", "dir/a.txt", Date(1_700_000_000_123), 42, true, 7).write(DataOutputStream(bytes))
    // A null date is written as 0.
    FileInfo("b", "b", null, 0, false, 8).write(DataOutputStream(bytes))
    val input = DataInputStream(ByteArrayInputStream(bytes.toByteArray()))
    assertEquals(listOf<Any>(7, "a.txt", "dir/a.txt", 1_700_000_000, 42, true),
                 listOf(input.readInt(), input.readUTF(), input.readUTF(), input.readInt(), input.readInt(), input.readBoolean()))
    // Only the first four fields of the second record are read back.
    assertEquals(listOf<Any>(8, "b", "b", 0), listOf(input.readInt(), input.readUTF(), input.readUTF(), input.readInt()))
  }
}
