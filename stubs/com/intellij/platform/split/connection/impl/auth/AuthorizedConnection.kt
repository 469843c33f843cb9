// Stand-in for the host platform's split connection (not the platform itself): a connection that a guest's request authorized.
package com.intellij.platform.split.connection.impl.auth

import com.intellij.platform.split.connection.impl.SplitConnection
import com.intellij.platform.split.connection.impl.transport.client.ClientTransport

class ConnectionAuthorization(private val request: Any) {
  fun request(): Any = request
}

class AuthorizedConnection(transport: ClientTransport?, private val authorization: ConnectionAuthorization?) : SplitConnection(transport) {
  fun authorization(): ConnectionAuthorization? = authorization
}
