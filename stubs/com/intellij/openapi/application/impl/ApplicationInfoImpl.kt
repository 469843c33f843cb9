// Stand-in for the host platform's application info (not the platform itself): a release build.
package com.intellij.openapi.application.impl

class ApplicationInfoImpl private constructor(val isEAP: Boolean) {
  companion object {
    private val shadowInstance = ApplicationInfoImpl(isEAP = false)

    fun getShadowInstance(): ApplicationInfoImpl = shadowInstance
  }
}
