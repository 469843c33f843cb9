package com.intellij.cwm.plugin.permissions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

// What a guest may do in the shared project
enum class CwmPermissionModel {
  /**
   * Statistics record each model by its lowercase name, for example edit_files, so renaming a
   * constant changes the recorded value.
   */
  READ_ONLY,
  EDIT_FILES,
  FULL_ACCESS
}

// The permission model in the form the usage statistics record it
fun CwmPermissionModel.toStatisticsData(): String = name.lowercase()

class CwmSharedPermissionManager {
  private val sharedDefault = CwmPermissionModel.READ_ONLY
  // Keyed by client id, so a guest that comes back with the same id keeps its earlier model. No
  // entry is ever removed.
  private val clientModels = ConcurrentHashMap<ClientId, CwmPermissionModel>()

  // A guest starts with the project's shared default and keeps its own model from then on
  fun getClientPermissionModel(session: ClientProjectSession): CwmPermissionModel =
    clientModels.computeIfAbsent(session.clientId) { sharedDefault }

  companion object {
    fun getInstance(project: Project): CwmSharedPermissionManager = project.service()
  }
}
