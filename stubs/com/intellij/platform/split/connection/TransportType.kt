// Stand-in for the host platform's split connection (not the platform itself): the kinds of transport a guest uses.
package com.intellij.platform.split.connection

enum class TransportType {
  TCP,
  WEBSOCKET,
  RELAY
}
