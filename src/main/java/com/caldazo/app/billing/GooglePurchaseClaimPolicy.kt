/*
 * Decides whether one Play purchase can be claimed as a credit package. A pending purchase gets
 * its own decision. Eligibility needs the PURCHASED state, a matching non-blank account id and
 * exactly one product id, and that product must map to exactly one package.
 */
package com.caldazo.app.billing

object GooglePurchaseClaimPolicy {
    enum class State {
        PURCHASED,
        PENDING,
        OTHER
    }

    sealed interface Decision {
        data class Eligible(val packageId: Int) : Decision

        data object Pending : Decision

        data object NotEligible : Decision
    }

    fun classify(
        state: State,
        expectedAccountId: String,
        purchaseAccountId: String?,
        purchasedProductIds: List<String>,
        eligiblePackages: List<Pair<Int, String>>
    ): Decision {
        if (state == State.PENDING) return Decision.Pending
        if (state != State.PURCHASED || expectedAccountId.isBlank() || purchaseAccountId != expectedAccountId) {
            return Decision.NotEligible
        }
        if (purchasedProductIds.size != 1) return Decision.NotEligible
        val purchasedProductId = purchasedProductIds.single()
        val matches = eligiblePackages.filter { (_, googleProductId) ->
            googleProductId.isNotBlank() && googleProductId == purchasedProductId
        }
        // If packages share a product id, the match is ambiguous. For example, [(1,"a"),(2,"a")]
        // with a purchase of "a" gives NotEligible.
        return if (matches.size == 1) {
            Decision.Eligible(matches.single().first)
        } else {
            Decision.NotEligible
        }
    }
}
