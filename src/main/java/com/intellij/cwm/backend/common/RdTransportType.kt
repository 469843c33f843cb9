package com.intellij.cwm.backend.common

// The transport kinds as the lobby's protocol names them: one constant for each of the host's TransportType
enum class RdTransportType {
  /**
   * A constant added to TransportType on the host needs its match here too.
   */
  TCP,
  WEBSOCKET,
  RELAY
}
