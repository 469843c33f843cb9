package com.intellij.cwm.plugin.join

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

// The project's current join link: the id of its session and the data of the link
class BackendJoinLinkManager {
  /**
   * null until a join link is made.
   */
  @Volatile
  var currentSessionId: String? = null

  /**
   * Typed Any, so any kind of link data fits; LobbySession stores a RemoteJoinLinkData here.
   */
  @Volatile
  var joinLinkData: Any? = null

  companion object {
    fun getInstance(project: Project): BackendJoinLinkManager = project.service()
  }
}
