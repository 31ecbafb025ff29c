// Stands in for the host platform: lifetimes bound to disposables.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

fun Disposable.defineNestedLifetime(): LifetimeDefinition =
  LifetimeDefinition().also { definition -> Disposer.register(this) { definition.terminate() } }

fun Disposable.createLifetime(): Lifetime = defineNestedLifetime()
