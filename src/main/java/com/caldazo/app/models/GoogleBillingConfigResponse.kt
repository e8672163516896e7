/*
 * Billing setup data: an account identifier string and the list of credit packages.
 */
package com.caldazo.app.models

data class GoogleBillingConfigResponse(
    val obfuscatedAccountId: String,
    val packages: List<GoogleCreditPackage>,
)
