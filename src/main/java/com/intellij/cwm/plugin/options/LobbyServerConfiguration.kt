package com.intellij.cwm.plugin.options

// Which lobby the project's sessions are made on
sealed class LobbyServerConfiguration {
  object Loading : LobbyServerConfiguration()
  object Disabled : LobbyServerConfiguration()
  class Enterprise : LobbyServerConfiguration()
  /**
   * Only Public names a lobby that LobbySession can connect to.
   */
  data class Public(val url: LobbyServerUrl) : LobbyServerConfiguration()
}

data class LobbyServerUrl(val serverURL: String, val isEditable: Boolean)
