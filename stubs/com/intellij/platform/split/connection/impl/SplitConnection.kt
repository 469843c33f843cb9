// Stand-in for the host platform's split connection (not the platform itself): a guest's connection and its state.
package com.intellij.platform.split.connection.impl

import com.intellij.platform.split.connection.impl.transport.client.ClientTransport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

open class ConnectionState

class ClosedConnectionState : ConnectionState()

open class SplitConnection(private val transport: ClientTransport?) {
  private val state = MutableStateFlow(ConnectionState())

  fun transport(): ClientTransport? = transport

  fun state(): StateFlow<ConnectionState> = state

  fun close() {
    state.value = ClosedConnectionState()
  }
}
