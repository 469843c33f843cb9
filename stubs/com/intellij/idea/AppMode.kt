// Stand-in for the host platform's application mode (not the platform itself): a desktop host.
package com.intellij.idea

object AppMode {
  /**
   * Always false here; the platform answers true on a remote-development backend.
   */
  fun isRemoteDevHost(): Boolean = false
}
