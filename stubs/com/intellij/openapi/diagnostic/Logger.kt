// Stand-in for the host platform's log (not the platform itself): one line on stderr a message.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  fun info(message: String) = write("INFO", message, null)

  fun warn(message: String, t: Throwable?) = write("WARN", message, t)

  fun error(message: String) = write("ERROR", message, null)

  fun error(message: String, t: Throwable?) = write("ERROR", message, t)

  private fun write(level: String, message: String, t: Throwable?) {
    // Each cause with the first place outside the JDK that it passed through
    val cause = generateSequence(t) { it.cause }.joinToString("") { failure ->
      " <- $failure" + (failure.stackTrace.firstOrNull { frame -> JDK_PACKAGES.none { frame.className.startsWith(it) } }?.let { " at $it" } ?: "")
    }
    System.err.println("$level [$category] $message$cause")
  }

  companion object {
    private val JDK_PACKAGES = listOf("java.", "jdk.", "sun.")

    fun getInstance(category: Class<*>): Logger = Logger(category.simpleName)
  }
}
