package com.jetbrains.codeWithMe.auth

// What a guest sends to be authorized: the moniker it goes by and, when signed in, its user's subject
class ClientAuthRequest(val moniker: String, private val userSubject: String?) {
  /**
   * Not part of the moniker hash; null for a guest that is not signed in.
   */
  fun userSubject(): String? = userSubject
}
