// Stands in for the host platform: something that releases its resources when disposed.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
