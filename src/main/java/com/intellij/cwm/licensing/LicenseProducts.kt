package com.intellij.cwm.licensing

// The products whose licence grants this plug-in
object LicenseProducts {
    private val PRODUCT_CODES = listOf("PSLINK", "PSUITE")

    fun productCodes(): List<String> = PRODUCT_CODES

    /**
     * Always true: nothing in the shown code switches the licence check off.
     */
    fun isCheckEnabled(): Boolean = true
}
