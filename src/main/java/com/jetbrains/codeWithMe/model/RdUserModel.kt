package com.jetbrains.codeWithMe.model

// A participant of the session, known by the value of its client id
class RdUserModel(val userId: UserId) {
  /**
   * Holds the client id's value as a string, not the ClientId.
   */
  class UserId(val clientIdValue: String)
}
