// Stand-in for the host platform's registry (not the platform itself): a key is the JVM system property of that name.
package com.intellij.openapi.util.registry

object Registry {
  fun `is`(key: String): Boolean = java.lang.Boolean.getBoolean(key)
}
