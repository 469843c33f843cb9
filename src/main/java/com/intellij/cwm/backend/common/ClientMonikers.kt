package com.intellij.cwm.backend.common

import com.jetbrains.codeWithMe.auth.ClientAuthRequest
import java.security.MessageDigest

object ClientMonikers {
  // A one-way hash of the guest's moniker, so that reports never carry the moniker itself
  fun monikerHash(request: ClientAuthRequest): String =
    MessageDigest.getInstance("SHA-256")
      .digest(request.moniker.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
}
