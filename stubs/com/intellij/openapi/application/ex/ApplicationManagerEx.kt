// Stand-in for the host platform's application internals (not the platform itself): no integration test runs here.
package com.intellij.openapi.application.ex

object ApplicationManagerEx {
  fun isInIntegrationTest(): Boolean = false
}
