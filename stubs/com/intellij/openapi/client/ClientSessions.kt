// Stand-in for the host platform's client sessions (not the platform itself): guest sessions of a project, their
// client services, and the descriptor's listeners that are told when a session opens and closes.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

enum class ClientKind {
  /**
   * Only GUEST here; the platform's ClientKind has more kinds, such as LOCAL and ALL.
   */
  GUEST
}

interface ClientSessionListener {
  fun sessionOpened(session: ClientProjectSession)
  fun sessionClosed(session: ClientProjectSession)
}

class ClientProjectSession(val project: Project, val clientId: ClientId, val kind: ClientKind) {
  private val job = SupervisorJob()
  private val scope = CoroutineScope(job + Dispatchers.Default)
  private val services = ConcurrentHashMap<Class<*>, Any>()

  // A client service that the descriptor registers is made with its session and the session's coroutine scope
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
    check(it.name in PluginManagerCore.descriptorClasses("projectService", "serviceImplementation")) { "${it.name} is not registered" }
    it.getDeclaredConstructor(ClientProjectSession::class.java, CoroutineScope::class.java).newInstance(this, scope)
  })

  fun <T : Any> serviceIfCreated(serviceClass: Class<T>): T? = services[serviceClass]?.let(serviceClass::cast)

  // Lets the work that the session's services started finish, then ends the scope
  fun dispose() {
    job.complete()
    runBlocking { job.join() }
  }
}

object ClientSessionsManager {
  private val LOG = Logger.getInstance(ClientSessionsManager::class.java)
  private val sessions = CopyOnWriteArrayList<ClientProjectSession>()

  fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
    sessions.filter { it.project == project && it.kind == kind }

  fun openSession(project: Project, clientId: ClientId, kind: ClientKind): ClientProjectSession {
    val session = ClientProjectSession(project, clientId, kind)
    sessions.add(session)
    tellListeners(session) { sessionOpened(session) }
    return session
  }

  fun closeSession(session: ClientProjectSession) {
    sessions.remove(session)
    tellListeners(session) { sessionClosed(session) }
    session.dispose()
  }

  private fun tellListeners(session: ClientProjectSession, event: ClientSessionListener.() -> Unit) {
    for (name in PluginManagerCore.descriptorClasses("listener", "class")) {
      try {
        (session.project.getService(Class.forName(name)) as ClientSessionListener).event()
      }
      catch (t: Throwable) {
        LOG.error("listener $name failed on the session of ${session.clientId.value}", t)
      }
    }
  }
}
