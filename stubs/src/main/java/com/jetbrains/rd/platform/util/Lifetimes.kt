// Stands in for the host platform: the lifetime of a project, which ends when the project is disposed.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.rd.util.lifetime.Lifetime

private val projectLifetimes = java.util.WeakHashMap<Project, Lifetime>()

fun Project.getLifetime(): Lifetime = synchronized(projectLifetimes) { projectLifetimes.getOrPut(this) { createLifetime() } }

val Project.lifetime: Lifetime
  @JvmName("lifetimeOf") get() = getLifetime()
