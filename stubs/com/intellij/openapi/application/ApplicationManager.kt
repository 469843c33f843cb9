// Stand-in for the host platform's application (not the platform itself): application services, made on first request.
package com.intellij.openapi.application

import java.util.concurrent.ConcurrentHashMap

class Application {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { it.getDeclaredConstructor().newInstance() })
}

object ApplicationManager {
  private val application = Application()

  fun getApplication(): Application = application
}
