/*
 * Keeps one RdUserModel for each client id. It is made from the id's value on the first request
 * and returned on every later one, and computeIfAbsent makes concurrent first requests share one
 * model.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import java.util.concurrent.ConcurrentHashMap

class FollowMeManager {
  private val users = ConcurrentHashMap<ClientId, RdUserModel>()

  fun getUser(clientId: ClientId): RdUserModel =
    users.computeIfAbsent(clientId) { RdUserModel(RdUserModel.UserId(it.value)) }

  companion object {
    fun getInstance(project: Project): FollowMeManager = project.service()
  }
}
