// Stand-in for the host platform's project (not the platform itself): an open folder and its services, made on first request.
package com.intellij.openapi.project

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class Project(val basePath: Path) {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  // A project service is made with the project where its constructor takes one, else with no arguments
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
    // Any class is made on request here; the platform gives only registered services.
    val withProject = it.constructors.firstOrNull { constructor -> constructor.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
    withProject?.newInstance(this) ?: it.getDeclaredConstructor().newInstance()
  })
}
