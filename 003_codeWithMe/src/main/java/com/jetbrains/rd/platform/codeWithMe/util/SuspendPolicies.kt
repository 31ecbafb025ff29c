/*
 * Converts suspend policies between the platform and protocol enums by constant name; an unmatched
 * name throws.
 */
package com.jetbrains.rd.platform.codeWithMe.util

import com.intellij.xdebugger.breakpoints.SuspendPolicy
import com.jetbrains.codeWithMe.model.RdSuspendPolicy

fun SuspendPolicy.toModel(): RdSuspendPolicy = RdSuspendPolicy.valueOf(name)

fun RdSuspendPolicy.toIntellij(): SuspendPolicy = SuspendPolicy.valueOf(name)
