/*
 * Checks four unrelated pieces: the permission statistics record, the memory metrics of the
 * machine running the test, the split of ICE server settings into simple STUN and TURN lists, and
 * the bytes a session record writes. Each test builds its own input and shares no state with the
 * others.
 */
package com.jetbrains.rd.platform.codeWithMe

import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.jetbrains.codeWithMe.config.IceServerConfig
import com.jetbrains.rd.platform.codeWithMe.network.CwmStunUtil
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import com.jetbrains.rd.platform.codeWithMe.session.SessionInfo2
import com.jetbrains.rd.platform.codeWithMe.statistics.PermissionStatisticsData
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.MetricsStatus
import com.jetbrains.rd.platform.codeWithMe.unattendedHost.metrics.providers.MemoryMetricsProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Date

class RecordsTest {
  @Test
  fun `permission statistics carry the five permissions and name them in toString`() {
    val data = PermissionStatisticsData(PermissionsMode.READ_ONLY, FileAccessLevel.READ, TerminalAccessLevel.NONE,
                                        RunAccessLevel.RUN, ToolWindowAccessLevel.READ)
    val values = listOf(PermissionsMode.READ_ONLY, FileAccessLevel.READ, TerminalAccessLevel.NONE, RunAccessLevel.RUN, ToolWindowAccessLevel.READ)
    // The values come back in constructor order: mode, file, terminal, run, tool window.
    assertEquals(values, data.statisticsData.values.map { it.data })
    // Each field is an enum field whose enum class matches its value's class, so fields and values
    // pair up one for one.
    assertEquals(values.map { it.javaClass }, data.statisticsData.values.map { (it.field as EnumEventField<*>).enumClass })
    // The pairs use exactly the fields declared on PERMISSIONS_FIELD, in the same order.
    assertEquals(PermissionStatisticsData.PERMISSIONS_FIELD.fields.toList(), data.statisticsData.values.map { it.field })
    val text = data.toString()
    assertTrue(values.all { text.contains(it.name) }, text)
  }

  @Test
  fun `six memory metrics of this machine`() {
    // These are the real figures of this machine, so only relations between the values are
    // checked.
    val metrics = MemoryMetricsProvider().getMetrics()
    assertEquals(6, metrics.size)
    val total = metrics.getValue(MemoryMetricsProvider.TOTAL_MEMORY_GB).value
    val used = metrics.getValue(MemoryMetricsProvider.USED_MEMORY_GB).value
    assertTrue(total > used && used > 0)
    val percentage = metrics.getValue(MemoryMetricsProvider.USED_MEMORY_PERCENTAGE)
    // The used percentage is 100 × used / total, so 12 GB used of 16 GB gives 75.0, compared
    // within 1e-9.
    assertEquals(100 * used / total, percentage.value, 1e-9)
    // At 80 percent and above the status is WARNING, so 75 stays NORMAL.
    assertEquals(if (percentage.value >= 80) MetricsStatus.WARNING else MetricsStatus.NORMAL, percentage.status)
    assertTrue(metrics.getValue(MemoryMetricsProvider.USED_JVM_MEMORY_GB).value > 0)
  }

  @Test
  fun `STUN and TURN servers are filtered from the settings`() {
    val servers = listOf(IceServerConfig("stun:a.test"), IceServerConfig("stun:b.test?transport=tcp"), IceServerConfig("turn:c.test", "u", "p"),
                         IceServerConfig("turn:d.test", "u"), IceServerConfig("stun:e.test", "u", "p"), IceServerConfig("ftp:f.test"))
    // Of the six entries, only the STUN one with neither a query nor credentials passes, and it is
    // reported by its host.
    assertEquals(listOf("a.test"), CwmStunUtil.filterSimpleStunServers(servers).map { it.host })
    // Only the TURN entry with both user and password passes; the one with a user alone is
    // dropped.
    assertEquals(listOf("turn:c.test"), CwmStunUtil.filterTurnServers(servers).map { it.url })
  }

  @Test
  fun `a session record reads back field by field`() {
    val bytes = ByteArrayOutputStream()
    SessionInfo2("demo", "127.0.0.1", Date(1_700_000_000_999), 5990, true, 2).writeTo(DataOutputStream(bytes))
    val input = DataInputStream(ByteArrayInputStream(bytes.toByteArray()))
    // The last constructor argument, 2, is read first as an int, then the two UTF strings, then
    // the date in whole seconds (1_700_000_000_999 ms becomes 1_700_000_000, the 999 ms dropped),
    // then 5990 and the flag.
    assertEquals(listOf<Any>(2, "demo", "127.0.0.1", 1_700_000_000, 5990, true),
                 listOf(input.readInt(), input.readUTF(), input.readUTF(), input.readInt(), input.readInt(), input.readBoolean()))
  }
}
