/*
 * Purchase completion result: payment id, whether credits were newly awarded, plus consumption
 * status and attempt count.
 */
package com.caldazo.app.models

data class GoogleBillingCompleteResponse(
    val paymentId: Int,
    val creditsNewlyAwarded: Boolean,
    val consumptionStatus: String,
    val consumptionAttempts: Int,
)
