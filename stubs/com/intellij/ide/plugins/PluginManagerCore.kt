// Stand-in for the host platform's plug-in manager (not the platform itself): reads this plug-in's descriptor.
package com.intellij.ide.plugins

import javax.xml.parsers.DocumentBuilderFactory

object PluginManagerCore {
  // The plug-in runs from built classes, never from the platform's sources
  fun isRunningFromSources(): Boolean = false

  private val descriptor by lazy {
    val stream = PluginManagerCore::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")
                 ?: error("META-INF/plugin.xml is not on the class path")
    stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
  }

  // The class names that META-INF/plugin.xml gives in the attribute of each element of that tag
  fun descriptorClasses(tag: String, attribute: String): List<String> {
    val elements = descriptor.getElementsByTagName(tag)
    return (0 until elements.length).map { elements.item(it).attributes.getNamedItem(attribute).nodeValue }
  }
}
