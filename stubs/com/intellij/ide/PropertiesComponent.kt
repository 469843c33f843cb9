// Stand-in for the host platform's stored properties (not the platform itself): an in-memory key/value store.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent {
  private val values = ConcurrentHashMap<String, String>()

  fun getValue(name: String): String? = values[name]

  fun setValue(name: String, value: String) {
    values[name] = value
  }

  companion object {
    fun getInstance(): PropertiesComponent = ApplicationManager.getApplication().getService(PropertiesComponent::class.java)
  }
}
