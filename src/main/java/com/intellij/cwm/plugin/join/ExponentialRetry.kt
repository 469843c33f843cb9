package com.intellij.cwm.plugin.join

import kotlinx.coroutines.delay

private const val FIRST_RETRY_DELAY_MILLIS = 500L

// Runs block up to attempts times, waiting factor times longer after each failure; the last failure is rethrown
suspend fun <T> withExponentialRetry(factor: Double, attempts: Int, block: suspend () -> T): T {
  var retryDelay = FIRST_RETRY_DELAY_MILLIS
  // The last try runs outside the loop, so its failure propagates. With factor 2 and 3 attempts
  // the waits are 500 then 1000 ms. Attempts of 1 or less run the block once with no wait.
  repeat(attempts - 1) {
    try {
      return block()
    }
    catch (e: Exception) {
      delay(retryDelay)
      retryDelay = (retryDelay * factor).toLong()
    }
  }
  return block()
}
