package com.caldazo.app.billing

import com.android.billingclient.api.Purchase
import com.caldazo.app.TestBackend
import com.caldazo.app.network.RetrofitClient
import com.caldazo.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GooglePurchaseFulfillmentTest {
    @Test fun creditsOnlyAPaidPurchaseAndOnlyOnce() = runBlocking {
        TestBackend.fresh()
        TestBackend.signIn("riley")
        val api = RetrofitClient.qwestApi
        // The purchase must carry the account id issued by the server for the signed-in user, so
        // it is read from the billing config rather than hard-coded.
        val account = api.getGoogleBillingConfig().body()!!.obfuscatedAccountId
        val purchase = Purchase(
            """{"orderId":"GPA.1","packageName":"com.caldazo.app","productId":"caldazo.credits.100","purchaseTime":1,
               "purchaseState":0,"purchaseToken":"play-token-1","obfuscatedAccountId":"$account","quantity":1}""",
            "signature",
        )
        val coordinator = GooglePurchaseFulfillmentCoordinator()
        assertTrue(coordinator.process(purchase) is GooglePurchaseFulfillmentCoordinator.Result.Unavailable)
        // Before payment is marked, the result is Unavailable and riley's seeded balance of 40 is
        // unchanged.
        assertEquals(40, api.getStoreCreditBalance().body()!!.balance)

        StubBackend.markGooglePurchasePaid("play-token-1", "caldazo.credits.100")
        val first = coordinator.process(purchase) as GooglePurchaseFulfillmentCoordinator.Result.Completed
        assertTrue(first.response.creditsNewlyAwarded)
        assertEquals(GoogleCheckoutStatus.FINALIZED, first.status)
        // Processing the same token again still completes, but creditsNewlyAwarded is false.
        val again = coordinator.process(purchase) as GooglePurchaseFulfillmentCoordinator.Result.Completed
        assertFalse(again.response.creditsNewlyAwarded)
        // 40 + 100 = 140: the 100-credit product was added exactly once across the two completed
        // calls.
        assertEquals(140, api.getStoreCreditBalance().body()!!.balance)
    }
}
