package com.intellij.cwm.backend.common

// Receives a session's guest connects and disconnects; the lobby's side of a session implements it
interface SessionStatsReporter {
  /**
   * The install id is always given; the moniker and the user subject may be null.
   */
  fun reportConnected(transportType: RdTransportType,
                      clientAnonymizedInstallId: String,
                      connectedClientMoniker: String?,
                      connectedUserSubject: String?)

  /**
   * The duration is in milliseconds; the host's usage log records whole minutes instead.
   */
  fun reportDisconnected(transportType: RdTransportType,
                         clientConnectionDurationInMillis: Long,
                         disconnectReason: String,
                         clientAnonymizedInstallId: String,
                         disconnectedClientMoniker: String?,
                         disconnectedUserSubject: String?)
}
