/*
 * Counts the project's guest sessions as ClientSessionsManager lists them at the moment of the
 * call.
 */
package com.intellij.cwm.backend.session.stats

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project

class GuestCountService(private val project: Project) {
  fun guestCount(): Int = ClientSessionsManager.getProjectSessions(project, ClientKind.GUEST).size
}
