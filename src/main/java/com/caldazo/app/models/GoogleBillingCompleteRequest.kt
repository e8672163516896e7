/*
 * Pairs a credit package id with a Google Play purchase token.
 */
package com.caldazo.app.models

data class GoogleBillingCompleteRequest(
    val packageId: Int,
    val purchaseToken: String,
)
