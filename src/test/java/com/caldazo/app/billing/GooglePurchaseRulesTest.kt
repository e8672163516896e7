/*
 * Unit tests for the rules that decide whether a Play purchase can be recovered, and for how the
 * server's consumption status strings map to checkout statuses. The helpers build Purchase objects
 * from JSON, starting from one eligible case, and classify them against a fixed config of two
 * packages. Each test then changes one field to reach one decision. Eligibility needs a purchased
 * state, the same account id as the config, exactly one product, and that product matching exactly
 * one server package. A pending purchase is reported as Pending before any of these checks.
 */
package com.caldazo.app.billing

import com.android.billingclient.api.Purchase
import com.caldazo.app.models.GoogleBillingConfigResponse
import com.caldazo.app.models.GoogleCreditPackage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.json.JSONObject

class GooglePurchaseRulesTest {
    private fun pack(id: Int, productId: String) = GoogleCreditPackage(id, "sku$id", "Pack $id", null, id * 100, productId)

    /**
     * Pack 1 sells credits_100 and pack 2 sells credits_500. The Eligible decision names the pack
     * id, not the product.
     */
    private val config = GoogleBillingConfigResponse("acct-1", listOf(pack(1, "credits_100"), pack(2, "credits_500")))

    /**
     * The defaults describe the eligible case: one product credits_500, account acct-1 and state
     * 0. Each test overrides only the field it probes.
     */
    private fun purchase(
        products: List<String> = listOf("credits_500"),
        account: String? = "acct-1",
        state: Int = 0,
    ): Purchase {
        val json = JSONObject()
            .put("orderId", "GPA.1")
            .put("purchaseToken", "token-1")
            .put("purchaseState", state)
            .put("productIds", org.json.JSONArray(products))
        // A null account leaves the key out of the JSON, so the purchase has no account id at all
        // rather than a JSON null.
        if (account != null) json.put("obfuscatedAccountId", account)
        return Purchase(json.toString(), "signature")
    }

    private fun classify(purchase: Purchase, config: GoogleBillingConfigResponse = this.config) =
        GooglePurchaseRecoveryEligibility.classify(purchase, config)

    @Test
    fun purchaseMatchingOneServerPackageOfTheSameAccountIsEligible() {
        // The single product credits_500 matches only pack 2, so the decision carries id 2.
        assertEquals(GooglePurchaseRecoveryEligibility.Decision.Eligible(2), classify(purchase()))
    }

    @Test
    fun pendingPurchaseIsPendingWhateverTheAccount() {
        // State 4 with a foreign account still gives Pending, so the pending check wins over the
        // account check.
        assertEquals(GooglePurchaseRecoveryEligibility.Decision.Pending, classify(purchase(account = "other", state = 4)))
    }

    @Test
    fun eachMismatchMakesThePurchaseNotEligible() {
        val notEligible = GooglePurchaseRecoveryEligibility.Decision.NotEligible
        assertEquals(notEligible, classify(purchase(account = "acct-2")))
        assertEquals(notEligible, classify(purchase(account = null)))
        // Account ids that are both empty do not count as a match.
        assertEquals(notEligible, classify(purchase(account = ""), config.copy(obfuscatedAccountId = "")))
        // A purchase holding two products is refused even though each one matches a package.
        assertEquals(notEligible, classify(purchase(products = listOf("credits_100", "credits_500"))))
        assertEquals(notEligible, classify(purchase(products = listOf("credits_999"))))
        // Adding a third pack that also sells credits_500 makes the match ambiguous, so the
        // purchase is refused.
        assertEquals(notEligible, classify(purchase(), config.copy(packages = config.packages + pack(3, "credits_500"))))
        // At the policy level, State.OTHER is refused even when the accounts and the single
        // product all match.
        assertEquals(
            GooglePurchaseClaimPolicy.Decision.NotEligible,
            GooglePurchaseClaimPolicy.classify(GooglePurchaseClaimPolicy.State.OTHER, "acct-1", "acct-1", listOf("credits_500"), listOf(2 to "credits_500")),
        )
    }

    @Test
    fun serverConsumptionStatusMapsExactly() {
        assertEquals(GoogleCheckoutStatus.FINALIZED, GoogleCheckoutStatus.fromServer("consumed"))
        assertEquals(GoogleCheckoutStatus.RETRY_REQUIRED, GoogleCheckoutStatus.fromServer("retry_needed"))
        assertEquals(GoogleCheckoutStatus.PENDING, GoogleCheckoutStatus.fromServer("pending"))
        // The mapping is case-sensitive: "Consumed" with a capital letter falls through to
        // UNKNOWN.
        assertEquals(GoogleCheckoutStatus.UNKNOWN, GoogleCheckoutStatus.fromServer("Consumed"))
    }
}
