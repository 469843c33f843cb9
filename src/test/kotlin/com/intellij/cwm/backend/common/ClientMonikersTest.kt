/*
 * Checks that the moniker hash depends on the moniker alone. The user subject doesn't change it,
 * another moniker does, and the moniker's text doesn't appear in the hex digest.
 */
package com.intellij.cwm.backend.common

import com.jetbrains.codeWithMe.auth.ClientAuthRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class ClientMonikersTest {
  @Test
  fun `the hash is the same for one moniker, another for another, and never holds the moniker`() {
    val hash = ClientMonikers.monikerHash(ClientAuthRequest("alice", "subject-1"))
    assertEquals(hash, ClientMonikers.monikerHash(ClientAuthRequest("alice", null)))
    assertNotEquals(hash, ClientMonikers.monikerHash(ClientAuthRequest("bob", "subject-1")))
    assertFalse(hash.contains("alice"))
  }
}
