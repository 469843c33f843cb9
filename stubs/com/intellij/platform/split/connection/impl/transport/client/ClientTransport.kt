// Stand-in for the host platform's split connection (not the platform itself): the transport a guest is connected by.
package com.intellij.platform.split.connection.impl.transport.client

import com.intellij.platform.split.connection.TransportType

class ClientTransport(private val transportType: TransportType) {
  fun transportType(): TransportType = transportType
}
