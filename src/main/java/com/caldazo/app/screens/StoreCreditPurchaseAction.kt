/*
 * Builds the click handler for buying one credit package. A shared in-progress flag blocks repeat
 * taps. A coroutine then reloads the catalog, finds the package and its offer again, and starts
 * the Play purchase flow. The session token and base URL captured at the start are checked again
 * before and after the catalog load, so a sign-out or server switch during checkout stops it. Each
 * outcome writes one user-facing line to checkoutMessage, and the flag is reset in finally.
 */
package com.caldazo.app.screens

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.caldazo.app.billing.GoogleBillingCatalogRepository
import com.caldazo.app.billing.GooglePlayBillingManager
import com.caldazo.app.models.GoogleCreditPackage
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.network.RetrofitClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun storeCreditPurchaseAction(
    checkoutEnabled: Boolean,
    scope: CoroutineScope,
    checkoutInProgress: MutableState<Boolean>,
    checkoutMessage: MutableState<String?>,
    repository: GoogleBillingCatalogRepository,
    activity: Activity?,
    billingManager: GooglePlayBillingManager,
    pkg: GoogleCreditPackage
): () -> Unit = {
    if (checkoutEnabled && !checkoutInProgress.value) {
        // The flag is set before launching, so a second tap sees it and does nothing; any earlier
        // message is cleared.
        checkoutInProgress.value = true
        checkoutMessage.value = null
        scope.launch {
            try {
                // A blank token counts as no token, so the first session check fails and asks the
                // user to sign in.
                val originalSessionToken = AuthTokenStore.getToken()
                    ?.takeIf { it.isNotBlank() }
                val originalBaseUrl = RetrofitClient.getBaseUrl()
                // The signed-in token and server must still match the ones seen when checkout began.
                fun isOriginalSessionValid(): Boolean =
                    originalSessionToken != null &&
                    AuthTokenStore.getToken() == originalSessionToken &&
                    RetrofitClient.getBaseUrl() == originalBaseUrl

                if (!isOriginalSessionValid()) {
                    checkoutMessage.value = "Please sign in again before purchasing."
                    return@launch
                }

                // The catalog load suspends, and the account or server may change while it runs;
                // the check right after catches that.
                val catalogResult = repository.loadCatalog()
                if (!isOriginalSessionValid()) {
                    checkoutMessage.value = "Account changed. Please try again."
                    return@launch
                }
                if (catalogResult !is GoogleBillingCatalogRepository.LoadResult.Success) {
                    checkoutMessage.value = "The selected package is currently unavailable."
                    return@launch
                }
                // singleOrNull gives null when no entry or several entries match both the id and
                // the Google product id, so an ambiguous catalog is rejected too.
                val availablePackage = catalogResult.availablePackages.singleOrNull { available ->
                    available.serverPackage.id == pkg.id &&
                        available.serverPackage.googleProductId == pkg.googleProductId
                }
                // Only the first one-time offer is used; a missing list or a blank offer token
                // leads to the "Package details changed" branch.
                val offer = availablePackage?.playDetails
                    ?.oneTimePurchaseOfferDetailsList
                    ?.firstOrNull()
                val freshOfferToken = offer?.offerToken?.takeIf { it.isNotBlank() }
                // The session is checked one last time here, just before Play is asked to open
                // checkout.
                if (availablePackage == null || freshOfferToken == null ||
                    catalogResult.config.obfuscatedAccountId.isBlank() ||
                    !isOriginalSessionValid()
                ) {
                    checkoutMessage.value = "Package details changed. Refresh and try again."
                    return@launch
                }

                val hostActivity = activity
                if (hostActivity == null) {
                    checkoutMessage.value = "Purchase screen is unavailable."
                    return@launch
                }

                val result = billingManager.launchCreditPurchase(
                    activity = hostActivity,
                    productDetails = availablePackage.playDetails,
                    expectedGoogleProductId = availablePackage.serverPackage.googleProductId,
                    obfuscatedAccountId = catalogResult.config.obfuscatedAccountId,
                    offerToken = freshOfferToken
                )
                val responseCode = result.responseCode
                // Only OK means the flow started; the purchase itself finishes later in Play, so
                // success here only tells the user to finish there.
                if (responseCode != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
                    checkoutMessage.value =
                        "Google Play could not start checkout (code ${result.responseCode})."
                } else {
                    checkoutMessage.value =
                        "Complete your purchase in Google Play. Credits appear after verification."
                }
            } catch (cancellation: CancellationException) {
                // On the JVM this is the type thrown on coroutine cancellation, so it is rethrown
                // instead of being shown as a checkout error.
                throw cancellation
            } catch (_: Exception) {
                checkoutMessage.value = "Checkout could not be started. Please try again."
            } finally {
                // This runs after success, an early return or an error, so the button becomes
                // usable again.
                checkoutInProgress.value = false
            }
        }
    }
}
