// Stand-in for the remote-development backend's connection manager (not the backend itself): holds each connected
// guest's connection and what the guest told of itself.
package com.jetbrains.rdserver.connection

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.impl.SplitConnection
import com.intellij.platform.split.connection.impl.transport.client.ClientTransport
import java.util.concurrent.ConcurrentHashMap

class BackendConnectionManager {
  private val connections = ConcurrentHashMap<ClientId, SplitConnection>()
  private val clientInfos = ConcurrentHashMap<ClientTransport, ClientInfo>()

  fun connect(clientId: ClientId, connection: SplitConnection, info: ClientInfo) {
    connections[clientId] = connection
    connection.transport()?.let { clientInfos[it] = info }
  }

  fun disconnect(clientId: ClientId) {
    connections.remove(clientId)?.transport()?.let { clientInfos.remove(it) }
  }

  fun channels(): Channels = Channels()

  fun clientInfo(transport: ClientTransport): ClientInfo = clientInfos[transport] ?: error("no client is connected by $transport")

  inner class Channels {
    fun forClient(clientId: ClientId): ClientChannel = ClientChannel(clientId)
  }

  inner class ClientChannel(private val clientId: ClientId) {
    fun connectionSource(): ClientChannel = this

    fun currentConnection(): SplitConnection = connections[clientId] ?: error("${clientId.value} is not connected")
  }

  class ClientInfo(private val anonymizedInstallId: String) {
    fun anonymizedInstallId(): String = anonymizedInstallId
  }
}
