/*
 * Builds the list of credit packages that can be bought, by fetching the server's billing
 * configuration, connecting to Google Play Billing, querying the matching Play products, and
 * splitting the server packages into those Play returned and those it did not. loadCatalog reports
 * every problem except coroutine cancellation as a Failure carrying a user-facing message.
 * purchase reloads the catalog, finds the chosen package again, takes its offer token and opens
 * Play checkout on the main thread. It only reports whether checkout started; the finished
 * purchase arrives through the billing manager.
 */
package com.caldazo.app.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.caldazo.app.models.GoogleBillingConfigResponse
import com.caldazo.app.models.GoogleCreditPackage
import com.caldazo.app.network.RetrofitClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

class GoogleBillingCatalogRepository(
    private val billingManager: GooglePlayBillingManager
) {
    data class AvailablePackage(
        val serverPackage: GoogleCreditPackage,
        val playDetails: ProductDetails
    )

    sealed interface LoadResult {
        data class Success(
            val config: GoogleBillingConfigResponse,
            val availablePackages: List<AvailablePackage>,
            val unavailablePackages: List<GoogleCreditPackage>
        ) : LoadResult

        data class Failure(val message: String) : LoadResult
    }

    /**
     * The server checks run before any Play connection, so a bad or empty configuration fails
     * without touching Play.
     */
    suspend fun loadCatalog(): LoadResult = withContext(Dispatchers.Main.immediate) {
        try {
            val configResponse = RetrofitClient.qwestApi.getGoogleBillingConfig()
            if (!configResponse.isSuccessful) {
                return@withContext LoadResult.Failure("Could not load credit packages from the server (HTTP ${configResponse.code()}).")
            }
            val config = configResponse.body()
                ?: return@withContext LoadResult.Failure("The server returned an empty billing configuration.")
            // A blank account id fails the whole load, because purchase passes this id into every
            // checkout.
            if (config.obfuscatedAccountId.isBlank()) {
                return@withContext LoadResult.Failure("The server did not provide a billing account identifier.")
            }
            // With no packages the result is a Success with both lists empty, and Play is never
            // contacted.
            if (config.packages.isEmpty()) {
                return@withContext LoadResult.Success(config, emptyList(), emptyList())
            }

            // Turns the connect callback into a suspension. The isActive check ignores a callback
            // that arrives after cancellation or after an earlier resume, so the coroutine is
            // never resumed twice.
            val connection = suspendCancellableCoroutine<BillingResult> { continuation ->
                billingManager.connect { result ->
                    if (continuation.isActive) {
                        continuation.resume(result)
                    }
                }
            }
            if (connection.responseCode != BillingClient.BillingResponseCode.OK) {
                return@withContext LoadResult.Failure("Google Play Billing is unavailable (code ${connection.responseCode}).")
            }

            val catalog = suspendCancellableCoroutine<GooglePlayBillingManager.CatalogResult> { continuation ->
                billingManager.queryCreditProducts(config.packages) { result ->
                    if (continuation.isActive) {
                        continuation.resume(result)
                    }
                }
            }
            // Any Play error fails the whole load, even if some products were returned.
            if (catalog.errorCode != null) {
                return@withContext LoadResult.Failure("Google Play could not load credit products (code ${catalog.errorCode}).")
            }

            // Product ids are trimmed before lookup, so a server id " credits_100 " matches the
            // Play key "credits_100". Available packages keep the server's order.
            val available = config.packages.mapNotNull { pack ->
                catalog.productsByGoogleId[pack.googleProductId.trim()]?.let { details ->
                    AvailablePackage(pack, details)
                }
            }
            // This uses the same trimmed-key test as above, so each server package lands in
            // exactly one of the two lists.
            val unavailable = config.packages.filterNot { pack ->
                catalog.productsByGoogleId.containsKey(pack.googleProductId.trim())
            }
            LoadResult.Success(config, available, unavailable)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            LoadResult.Failure("Credit packages could not be loaded. Please try again.")
        }
    }

    /**
     * Starts the Google Play purchase of [creditPackage]. The catalog is loaded again first, so the
     * account id and offer token are fresh and the package is still offered as it was shown.
     */
    suspend fun purchase(activity: Activity, creditPackage: AvailablePackage): BillingPurchaseStartResult {
        val catalog = loadCatalog() as? LoadResult.Success
            ?: return BillingPurchaseStartResult.Failure("The selected package is currently unavailable.")
        // Both the server id and the product id must match, and exactly one entry may match. No
        // match, or more than one, gives null and the "changed" failure.
        val current = catalog.availablePackages.singleOrNull {
            it.serverPackage.id == creditPackage.serverPackage.id &&
                it.serverPackage.googleProductId == creditPackage.serverPackage.googleProductId
        }
        // Only the first one-time offer is used, and a blank token counts as missing.
        val offerToken = current?.playDetails?.oneTimePurchaseOfferDetailsList?.firstOrNull()
            ?.offerToken?.takeIf { it.isNotBlank() }
        if (current == null || offerToken == null) {
            return BillingPurchaseStartResult.Failure("Package details changed. Refresh and try again.")
        }
        // The launch result only says whether the Play purchase sheet opened; the purchase itself
        // arrives through the billing manager's listener.
        val result = withContext(Dispatchers.Main.immediate) {
            billingManager.launchCreditPurchase(
                activity = activity,
                productDetails = current.playDetails,
                expectedGoogleProductId = current.serverPackage.googleProductId,
                obfuscatedAccountId = catalog.config.obfuscatedAccountId,
                offerToken = offerToken,
            )
        }
        // OK only means the purchase sheet opened, so the purchase still awaits verification.
        // Every other code becomes a Failure showing that code.
        return when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> BillingPurchaseStartResult.AwaitingVerification
            BillingClient.BillingResponseCode.USER_CANCELED -> BillingPurchaseStartResult.UserCanceled
            else -> BillingPurchaseStartResult.Failure("Google Play could not start checkout (code ${result.responseCode}).")
        }
    }
}
