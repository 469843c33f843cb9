package com.intellij.cwm.host.lobby.session

import com.intellij.cwm.backend.session.join.RemoteJoinLinkData
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import lobbyserver.LobbyServer
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

// The project's connection to a session lobby, and the join links made on it
class LobbySession(private val project: Project) {
  /**
   * connect may run on another thread than the pool thread that reads this in createJoinLink.
   */
  @Volatile
  private var lobby: LobbyServer? = null

  fun connect(host: String, port: Int) {
    // Replaces any earlier lobby; a failed connect throws before the assignment, so the old lobby
    // stays.
    lobby = LobbyServer.connect(host, port)
  }

  // Creates a session on the connected lobby, or else on the lobby of the public configuration, and makes it the join link
  fun createJoinLink(): CompletionStage<String> = CompletableFuture.supplyAsync {
    // The field is read once. Without a connected lobby, every call connects to the configured one
    // anew.
    val session = (lobby ?: configuredLobby()).createSession()
    val joinLinkManager = BackendJoinLinkManager.getInstance(project)
    // The data is set before the id, so a reader that sees the new id also sees at least this
    // data.
    joinLinkManager.joinLinkData = RemoteJoinLinkData(session)
    joinLinkManager.currentSessionId = session.id
    session.id
  }

  private fun configuredLobby(): LobbyServer {
    val settings = ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
    // Loading, Disabled and Enterprise end here, and the returned stage completes with
    // IllegalStateException.
    val configuration = settings.currentConfig.value as? LobbyServerConfiguration.Public
                        ?: error("No public lobby is configured")
    val url = URL(configuration.url.serverURL)
    return LobbyServer.connect(url.host, if (url.port == -1) url.defaultPort else url.port)
  }

  companion object {
    fun getInstance(project: Project): LobbySession = project.service()
  }
}
