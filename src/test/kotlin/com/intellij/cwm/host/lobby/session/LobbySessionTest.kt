/*
 * Drives LobbySession against lobby servers started on local ports, each test on its own port. It
 * checks the join link through the project's BackendJoinLinkManager, where createJoinLink stores
 * the session id and the lobby's session info.
 */
package com.intellij.cwm.host.lobby.session

import com.intellij.cwm.backend.common.RdTransportType
import com.intellij.cwm.backend.session.join.RemoteJoinLinkData
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import lobbyserver.LobbyServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.ConnectException
import java.net.URL
import java.nio.file.Path
import java.util.concurrent.TimeUnit

class LobbySessionTest {
  private val project = Project(Path.of("."))

  /**
   * Waits at most ten seconds for the asynchronous join link, so a lobby that never answers fails
   * the test with a timeout instead of hanging it.
   */
  private fun createJoinLink(): String = LobbySession.getInstance(project).createJoinLink().toCompletableFuture().get(10, TimeUnit.SECONDS)

  @Test
  fun `a join link is a new session of the connected lobby, and its reporter records that session's reports`() {
    LobbyServer.start("localhost", 10_001)
    LobbySession.getInstance(project).connect("localhost", 10_001)

    val sessionId = createJoinLink()
    val joinLinkManager = BackendJoinLinkManager.getInstance(project)
    assertEquals(sessionId, joinLinkManager.currentSessionId)
    val reporter = (joinLinkManager.joinLinkData as RemoteJoinLinkData).remoteSessionInfo().statsReporter()
    reporter.reportConnected(RdTransportType.TCP, "install-1", "moniker-hash", null)

    // A second join link must be a different session, and making it must add no reports to the
    // first session's reporter.
    assertNotEquals(sessionId, createJoinLink())
    assertEquals(listOf("connected TCP install-1 moniker-hash null"), reporter.reports)
  }

  @Test
  fun `an unconnected session makes its join link on the lobby of the public configuration`() {
    LobbyServer.start("localhost", 10_002)
    // This test's project never connected, so createJoinLink falls back to configuredLobby, which
    // takes host localhost and port 10002 from this URL.
    ApplicationManager.getApplication().getService(CodeWithMeSystemSettings::class.java)
      .setLobbyUrlToPropertiesComponent(URL("http://localhost:10002"))

    val sessionId = createJoinLink()
    assertEquals(sessionId, BackendJoinLinkManager.getInstance(project).currentSessionId)
  }

  @Test
  fun `connecting where no lobby was started fails`() {
    assertThrows<ConnectException> { LobbySession.getInstance(project).connect("localhost", 10_003) }
  }
}
