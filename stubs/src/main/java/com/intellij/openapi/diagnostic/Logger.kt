// Stands in for the host platform: a logger that prints to standard error.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val name: String) {
  val isTraceEnabled: Boolean get() = java.lang.Boolean.getBoolean("idea.log.trace")
  val isDebugEnabled: Boolean get() = isTraceEnabled || java.lang.Boolean.getBoolean("idea.log.debug")

  fun trace(message: String) { if (isTraceEnabled) print("TRACE", message, null) }
  fun debug(message: String) { if (isDebugEnabled) print("DEBUG", message, null) }
  fun debug(t: Throwable) { if (isDebugEnabled) print("DEBUG", t.toString(), t) }
  fun info(message: String) = print("INFO", message, null)
  fun warn(message: String, t: Throwable? = null) = print("WARN", message, t)
  /**
   * Errors are only printed here; the platform's Logger.error also reports them as internal IDE
   * errors, and in tests makes the test fail.
   */
  fun error(message: String, t: Throwable? = null) = print("ERROR", message, t)
  fun error(t: Throwable) = print("ERROR", t.message ?: "", t)

  private fun print(level: String, message: String, t: Throwable?) {
    System.err.println("$level [${name.substringAfterLast('.')}] $message")
    t?.printStackTrace()
  }

  companion object {
    @JvmStatic fun getInstance(cls: Class<*>) = Logger(cls.name)
    @JvmStatic fun getInstance(name: String) = Logger(name)
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()
