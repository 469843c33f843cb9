// The start: a short example host, not the host platform itself. It opens a folder as a project, runs the
// descriptor's startup activities, connects one guest and closes it again, logging each step and each error.
package examplehost

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.auth.AuthorizedConnection
import com.intellij.platform.split.connection.impl.auth.ConnectionAuthorization
import com.intellij.platform.split.connection.impl.transport.client.ClientTransport
import com.jetbrains.codeWithMe.auth.ClientAuthRequest
import com.jetbrains.rdserver.connection.BackendConnectionManager
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * Creates the folder named by the first argument, or the working directory, before wrapping it as
 * a project; each startup activity is built by reflection and run blocking, and its failure is
 * logged without stopping the loop. One client id ties connect, session and disconnect together,
 * and errors there go uncaught.
 */
object ExampleHost {
  private val LOG = Logger.getInstance(ExampleHost::class.java)

  @JvmStatic
  fun main(args: Array<String>) {
    val folder = Path.of(args.firstOrNull() ?: ".").toAbsolutePath()
    Files.createDirectories(folder)
    LOG.info("opening $folder as a project")
    val project = Project(folder)

    for (name in PluginManagerCore.descriptorClasses("postStartupActivity", "implementation")) {
      LOG.info("running the startup activity $name")
      try {
        runBlocking { (Class.forName(name).getDeclaredConstructor().newInstance() as ProjectActivity).execute(project) }
      }
      catch (t: Throwable) {
        LOG.error("the startup activity $name failed", t)
      }
    }

    val clientId = ClientId("guest-1")
    val connection = AuthorizedConnection(ClientTransport(TransportType.TCP),
                                          ConnectionAuthorization(ClientAuthRequest("guest-1@example", null)))
    val connectionManager = ApplicationManager.getApplication().getService(BackendConnectionManager::class.java)
    LOG.info("connecting the guest ${clientId.value} by ${TransportType.TCP}")
    connectionManager.connect(clientId, connection, BackendConnectionManager.ClientInfo(UUID.randomUUID().toString()))
    val session = ClientSessionsManager.openSession(project, clientId, ClientKind.GUEST)

    LOG.info("closing the guest ${clientId.value}")
    connection.close()
    ClientSessionsManager.closeSession(session)
    connectionManager.disconnect(clientId)
    LOG.info("done")
  }
}
