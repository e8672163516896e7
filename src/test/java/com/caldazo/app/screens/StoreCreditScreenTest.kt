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
import com.caldazo.app.billing.GooglePurchaseFulfillmentCoordinator
import com.caldazo.app.billing.GooglePurchaseRecoveryCoordinator
import com.caldazo.app.network.RetrofitClient
import com.caldazo.app.ui.theme.CaldaZoTheme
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

    private fun show(text: String) {
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    // Plays Google Play's part for a purchase the test makes: paid, then sent for fulfillment twice.
    private fun buyAndFulfill(token: String, product: String) = runBlocking {
        val account = RetrofitClient.qwestApi.getGoogleBillingConfig().body()!!.obfuscatedAccountId
        val purchase = Purchase(
            """{"productId":"$product","purchaseState":0,"purchaseToken":"$token","obfuscatedAccountId":"$account"}""",
            "signature",
        )
        StubBackend.markGooglePurchasePaid(token, product)
        repeat(2) { GooglePurchaseFulfillmentCoordinator().process(purchase) }
    }

    @Test fun balanceWithoutGooglePlayRefreshAndRecoveryRevision() {
        TestBackend.fresh()
        TestBackend.signIn("riley")
        val billing = GooglePlayBillingManager(ApplicationProvider.getApplicationContext())
        var revision by mutableIntStateOf(0)
        rule.setContent { CaldaZoTheme(false) { StoreCreditScreen(billing, revision) } }
        show("40 credits")
        show("Google Play Billing is unavailable (code 3).")
        // Without Google Play, recovery finds nothing to credit.
        var recovery: Any? = null
        MainScope().launch { recovery = GooglePurchaseRecoveryCoordinator(billing).recover() }
        val expected = GooglePurchaseRecoveryCoordinator.RecoveryResult.Unavailable("Google Play Billing unavailable (code 3).")
        assertEquals(expected, TestBackend.await({ recovery }))

        buyAndFulfill("play-token-1", "caldazo.credits.100")
        revision++
        show("140 credits")
        buyAndFulfill("play-token-2", "caldazo.credits.500")
        rule.onNodeWithText("Refresh").performClick()
        show("640 credits")
    }
}
