package com.intellij.cwm.backend.session.join

import lobbyserver.LobbySessionInfo

// The data of a join link that a lobby made: the lobby's info about that session
class RemoteJoinLinkData(private val sessionInfo: LobbySessionInfo) {
  /**
   * The same LobbySessionInfo the link was made with, not a copy.
   */
  fun remoteSessionInfo(): LobbySessionInfo = sessionInfo
}
