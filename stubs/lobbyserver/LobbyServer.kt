// Stand-in for the session lobby (a server that brokers sessions between machines; not the lobby itself): an
// in-process lobby started at a host and port, which makes sessions with new random ids and records, per session,
// the stats reports it receives.
package lobbyserver

import com.intellij.cwm.backend.common.RdTransportType
import com.intellij.cwm.backend.common.SessionStatsReporter
import java.net.ConnectException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class LobbyServer private constructor() {
  private val sessions = ConcurrentHashMap<String, LobbySessionInfo>()

  fun createSession(): LobbySessionInfo {
    val session = LobbySessionInfo(UUID.randomUUID().toString())
    sessions[session.id] = session
    return session
  }

  companion object {
    private val running = ConcurrentHashMap<String, LobbyServer>()

    fun start(host: String, port: Int): LobbyServer = LobbyServer().also {
      check(running.putIfAbsent("$host:$port", it) == null) { "a lobby already runs at $host:$port" }
    }

    /**
     * Unlike a lobby reached over the network, this stub only finds lobbies started in this
     * process; any other host and port throws ConnectException.
     */
    fun connect(host: String, port: Int): LobbyServer = running["$host:$port"] ?: throw ConnectException("no lobby runs at $host:$port")
  }
}

class LobbySessionInfo(val id: String) {
  private val statsReporter = RecordingStatsReporter()

  fun statsReporter(): RecordingStatsReporter = statsReporter
}

// One line a report, as the session received it
class RecordingStatsReporter : SessionStatsReporter {
  val reports = CopyOnWriteArrayList<String>()

  override fun reportConnected(transportType: RdTransportType,
                               clientAnonymizedInstallId: String,
                               connectedClientMoniker: String?,
                               connectedUserSubject: String?) {
    reports.add("connected $transportType $clientAnonymizedInstallId $connectedClientMoniker $connectedUserSubject")
  }

  override fun reportDisconnected(transportType: RdTransportType,
                                  clientConnectionDurationInMillis: Long,
                                  disconnectReason: String,
                                  clientAnonymizedInstallId: String,
                                  disconnectedClientMoniker: String?,
                                  disconnectedUserSubject: String?) {
    reports.add("disconnected $transportType $clientConnectionDurationInMillis $disconnectReason $clientAnonymizedInstallId " +
                "$disconnectedClientMoniker $disconnectedUserSubject")
  }
}
