/*
 * Adapts Play Billing types for GooglePurchaseClaimPolicy and maps its decision back into a local
 * Decision with the same three cases. Callers therefore work with Purchase and the config response
 * only.
 */
package com.caldazo.app.billing

import com.android.billingclient.api.Purchase
import com.caldazo.app.models.GoogleBillingConfigResponse

/**
 * Projects a Play purchase and the billing configuration onto the inputs of
 * [GooglePurchaseClaimPolicy]: the purchase state, the configured and the
 * purchase's obfuscated account ids, the products and the package pairs.
 */
object GooglePurchaseRecoveryEligibility {

    sealed interface Decision {
        data class Eligible(val packageId: Int) : Decision
        data object Pending : Decision
        data object NotEligible : Decision
    }

    /**
     * Arguments passed to the policy: Play states other than PURCHASED and PENDING, such as the
     * unspecified state, become OTHER. The purchase's account id is null when Play returns no
     * account identifiers. Each configured package becomes an (id, googleProductId) pair for
     * matching against the purchased product ids.
     */
    fun classify(
        purchase: Purchase,
        config: GoogleBillingConfigResponse,
    ): Decision =
        when (
            val decision = GooglePurchaseClaimPolicy.classify(
                state = when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED ->
                        GooglePurchaseClaimPolicy.State.PURCHASED
                    Purchase.PurchaseState.PENDING ->
                        GooglePurchaseClaimPolicy.State.PENDING
                    else -> GooglePurchaseClaimPolicy.State.OTHER
                },
                expectedAccountId = config.obfuscatedAccountId,
                purchaseAccountId = purchase.accountIdentifiers?.obfuscatedAccountId,
                purchasedProductIds = purchase.products,
                eligiblePackages = config.packages.map { it.id to it.googleProductId },
            )
        ) {
            is GooglePurchaseClaimPolicy.Decision.Eligible ->
                Decision.Eligible(packageId = decision.packageId)
            GooglePurchaseClaimPolicy.Decision.Pending -> Decision.Pending
            GooglePurchaseClaimPolicy.Decision.NotEligible -> Decision.NotEligible
        }
}
