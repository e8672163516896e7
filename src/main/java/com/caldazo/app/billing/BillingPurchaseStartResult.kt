package com.caldazo.app.billing

/**
 * How starting a Google Play purchase ended. AwaitingVerification means the Play purchase flow
 * opened; credits follow only once the server has verified the purchase.
 */
sealed interface BillingPurchaseStartResult {
    data object AwaitingVerification : BillingPurchaseStartResult
    data object Pending : BillingPurchaseStartResult
    data object UserCanceled : BillingPurchaseStartResult
    data class Failure(val message: String) : BillingPurchaseStartResult
}
