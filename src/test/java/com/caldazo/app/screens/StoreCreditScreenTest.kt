package com.caldazo.app.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.Purchase
import com.caldazo.app.TestBackend
import com.caldazo.app.billing.GooglePlayBillingManager
import com.caldazo.app.billing.GooglePurchaseRecoveryCoordinator
import com.caldazo.app.network.RetrofitClient
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.stubs.ShadowBillingClient
import com.caldazo.stubs.StubBackend
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreCreditScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Unlike the shared helpers, this polls without idling.
     */
    private fun waitFor(text: String) {
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    // A purchase the test makes through Play: paid on the backend, then owned on the Play stand-in.
    private fun buy(token: String, product: String) = runBlocking {
        // Reads the account id the backend's Google billing config gives the signed-in user, so
        // the fake purchase carries the same value.
        val account = RetrofitClient.qwestApi.getGoogleBillingConfig().body()!!.obfuscatedAccountId
        // The stub's api/store/billing/google/complete accepts a token only if it is marked here,
        // and only for this product.
        StubBackend.markGooglePurchasePaid(token, product)
        ShadowBillingClient.ownedPurchases += Purchase(
            """{"productId":"$product","purchaseState":0,"purchaseToken":"$token","obfuscatedAccountId":"$account"}""",
            "signature",
        )
    }

    private fun recover(billing: GooglePlayBillingManager): Any? {
        var result: Any? = null
        // recover runs in a main-thread coroutine; result stays null until it returns, and
        // TestBackend.await polls for that.
        MainScope().launch { result = GooglePurchaseRecoveryCoordinator(billing).recover() }
        return TestBackend.await({ result })
    }

    @Test fun balancePackagesRefreshAndRecoveryCreditsEachPaidTokenOnce() {
        TestBackend.fresh()
        TestBackend.signIn("riley")
        val billing = GooglePlayBillingManager(ApplicationProvider.getApplicationContext())
        var revision by mutableIntStateOf(0)
        rule.setContent { CaldaZoTheme(false) { StoreCreditScreen(billing, revision) } }
        waitFor("40 credits")
        waitFor("2 package(s) are not currently available through Google Play.")

        buy("play-token-1", "caldazo.credits.100")
        val summary = (recover(billing) as GooglePurchaseRecoveryCoordinator.RecoveryResult.Success).summary
        // One owned token gives one completed purchase.
        assertEquals(1, summary.completedCount)
        // A new revision makes the screen load again, showing 40 plus the 100-credit package, 140.
        revision++
        waitFor("140 credits")
        // The first token is owned still, and recovered again, but credited only once.
        buy("play-token-2", "caldazo.credits.500")
        // Both tokens are owned now. In the stub, play-token-1 finds its existing payment, bumps
        // its attempt count and awards nothing, so only play-token-2 adds credits.
        recover(billing)
        rule.onNodeWithText("Refresh").performClick()
        // 140 + 500 = 640; crediting play-token-1 a second time would have shown 740.
        waitFor("640 credits")
    }
}
