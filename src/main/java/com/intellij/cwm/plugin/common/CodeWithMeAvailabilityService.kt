package com.intellij.cwm.plugin.common

import com.intellij.cwm.licensing.LicenseVerifier

/**
 * A new verifier is made on every call, so no answer is kept between calls.
 */
object CodeWithMeAvailabilityService {
  // The feature is there only for a valid licence
  fun isAvailable(): Boolean = LicenseVerifier().hasValidLicense()
}
