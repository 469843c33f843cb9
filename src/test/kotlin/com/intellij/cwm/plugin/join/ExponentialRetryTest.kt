/*
 * Checks that withExponentialRetry makes exactly the given number of attempts, returning the first
 * success or rethrowing the last failure.
 */
package com.intellij.cwm.plugin.join

import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ExponentialRetryTest {
  @Test
  fun `a block that fails and then succeeds gives the success`() = runTest {
    var tries = 0
    // With factor 2.0 the waits after the first two failures are 500 and 1000 ms, which runTest
    // passes in virtual time.
    val result = withExponentialRetry(2.0, 3) {
      if (++tries < 3) throw IllegalStateException("try $tries failed")
      "done"
    }
    assertEquals("done", result)
    assertEquals(3, tries)
  }

  @Test
  fun `a block that always fails is rethrown after exactly the given number of tries`() = runTest {
    var tries = 0
    val failure = assertThrows<IllegalStateException> {
      withExponentialRetry(2.0, 3) { throw IllegalStateException("try ${++tries} failed") }
    }
    assertEquals("try 3 failed", failure.message)
    assertEquals(3, tries)
  }
}
