/*
 * Ties a client session's stats to the session's life as a client session listener: opening a
 * session starts its GuestSessionStatsService, and closing it sends that service's stats. The
 * BackendConnectionManager accessor looks up the application service again on each call.
 */
package com.intellij.cwm.backend.session.connection

import com.intellij.cwm.backend.session.stats.GuestSessionStatsService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionListener
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.connection.BackendConnectionManager

// Starts a guest's session stats when its session opens and sends them when it closes
class SessionConnectionService : ClientSessionListener {
  fun connectionManager(): BackendConnectionManager =
    ApplicationManager.getApplication().getService(BackendConnectionManager::class.java)

  override fun sessionOpened(session: ClientProjectSession) {
    session.getService(GuestSessionStatsService::class.java).startSessionStats()
  }

  override fun sessionClosed(session: ClientProjectSession) {
    // serviceIfCreated keeps closing from making a stats service that opening never made, and such
    // a session sends nothing.
    session.serviceIfCreated(GuestSessionStatsService::class.java)?.sendSessionStats()
  }

  companion object {
    fun getInstance(project: Project): SessionConnectionService = project.service()
  }
}
