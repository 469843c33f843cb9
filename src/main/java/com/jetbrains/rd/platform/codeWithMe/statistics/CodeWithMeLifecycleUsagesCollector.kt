/*
 * Writes each guest connect and disconnect as one info line of key=value pairs in the log, and
 * nothing is counted or kept between calls.
 */
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.TransportType

// Usage statistics of guest sessions: each event is recorded with its fields in the host's log
object CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    private val LOG = Logger.getInstance(CodeWithMeLifecycleUsagesCollector::class.java)

    fun onCwmGuestConnected(sessionId: String,
                            clientId: ClientId,
                            guestCount: Int,
                            permissions: String,
                            transportType: TransportType,
                            isRemoteDevHost: Boolean) {
      // The transport prints as the enum constant's name. For session s1, client c1, two guests
      // and read_only over TCP on a desktop host, the line is guest.connected session_id=s1
      // client_id=c1 guests=2 permissions=read_only transport=TCP remote_dev_host=false.
      LOG.info("guest.connected session_id=$sessionId client_id=${clientId.value} guests=$guestCount " +
               "permissions=$permissions transport=$transportType remote_dev_host=$isRemoteDevHost")
    }

    fun onCwmGuestDisconnected(sessionId: String, clientId: ClientId, guestCount: Int, durationInMinutes: Int) {
      LOG.info("guest.disconnected session_id=$sessionId client_id=${clientId.value} guests=$guestCount " +
               "duration_minutes=$durationInMinutes")
    }
  }
}
