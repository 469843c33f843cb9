// Stand-in for the host platform's client id (not the platform itself): called members only.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    // The stand-in runs all code as the host itself, so no client is ever current
    val currentOrNull: ClientId?
      get() = null
  }
}
