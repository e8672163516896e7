/*
 * Completes a Play purchase on the backend and reports the outcome as a Result. It runs on the IO
 * dispatcher and first records the auth token and base URL. The steps then run in order: load the
 * profile, fetch the Google Billing config, classify the purchase through
 * GooglePurchaseRecoveryEligibility, and call completeGoogleBilling. After every network step it
 * re-checks that the recorded session still holds. Any failure, including a session change,
 * becomes Unavailable with a user-facing message. Only coroutine cancellation escapes as an
 * exception.
 */
package com.caldazo.app.billing

import com.android.billingclient.api.Purchase
import com.caldazo.app.models.GoogleBillingCompleteRequest
import com.caldazo.app.models.GoogleBillingCompleteResponse
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.network.RetrofitClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Maps a Play [Purchase] to a qWest package once the backend has returned
 * the Google Billing configuration for the current account, then completes
 * the purchase on the backend.
 */
class GooglePurchaseFulfillmentCoordinator {

    /**
     * Outcomes of process: Pending and NotEligible pass through the eligibility decision
     * unchanged, and Unavailable carries a message meant for display.
     */
    sealed interface Result {
        data class Completed(
            val response: GoogleBillingCompleteResponse,
            val status: GoogleCheckoutStatus,
        ) : Result

        data object Pending : Result
        data object NotEligible : Result
        data class Unavailable(val message: String) : Result
    }

    /**
     * Callers get every failure as a Result value, so only cancellation needs exception handling
     * around this call.
     */
    suspend fun process(purchase: Purchase): Result = withContext(Dispatchers.IO) {
        val authToken = AuthTokenStore.getToken()
        if (authToken.isNullOrBlank()) {
            return@withContext Result.Unavailable("Sign in to complete your purchase.")
        }
        // The token and base URL are snapshotted here so later checks can detect a sign-out, an
        // account switch or an endpoint change between suspending calls.
        val baseUrl = RetrofitClient.getBaseUrl()
        fun sameSession() =
            AuthTokenStore.getToken() == authToken && RetrofitClient.getBaseUrl() == baseUrl

        try {
            val api = RetrofitClient.qwestApi
            if (!sameSession()) {
                return@withContext Result.Unavailable(
                    "Account changed during purchase processing.",
                )
            }

            // Confirm the session still belongs to a signed-in account before
            // sending the Play purchase token to the backend.
            val profile = api.getProfile()
            // A profile id of zero or below is treated as no signed-in account, the same as a
            // session change.
            if (!sameSession() || profile.user.id <= 0) {
                return@withContext Result.Unavailable(
                    "Account changed during purchase processing.",
                )
            }

            val configResponse = api.getGoogleBillingConfig()
            if (!sameSession()) {
                return@withContext Result.Unavailable(
                    "Account changed during purchase processing.",
                )
            }
            if (!configResponse.isSuccessful) {
                return@withContext Result.Unavailable(
                    "Billing configuration unavailable (HTTP ${configResponse.code()}).",
                )
            }
            val config = configResponse.body()
                ?: return@withContext Result.Unavailable(
                    "Billing configuration is empty.",
                )
            if (config.obfuscatedAccountId.isBlank()) {
                return@withContext Result.Unavailable(
                    "Billing account identifier is missing.",
                )
            }

            // The when is exhaustive over the eligibility decision, so only the Eligible branch
            // continues, with its packageId.
            val packageId = when (
                val decision = GooglePurchaseRecoveryEligibility.classify(purchase, config)
            ) {
                is GooglePurchaseRecoveryEligibility.Decision.Eligible -> decision.packageId
                GooglePurchaseRecoveryEligibility.Decision.Pending -> return@withContext Result.Pending
                GooglePurchaseRecoveryEligibility.Decision.NotEligible -> return@withContext Result.NotEligible
            }

            // Do not hand a Play token across a profile switch introduced
            // while this coordinator was resolving its session inputs.
            if (!sameSession()) {
                return@withContext Result.Unavailable(
                    "Account changed during purchase processing.",
                )
            }

            // The header uses the snapshotted token, which sameSession has just confirmed is still
            // current.
            val response = api.completeGoogleBilling(
                authorization = "Bearer $authToken",
                request = GoogleBillingCompleteRequest(
                    packageId = packageId,
                    purchaseToken = purchase.purchaseToken,
                ),
            )
            // The backend may already have completed the purchase at this point, but a changed
            // session still discards the response rather than reporting it to the new account.
            if (!sameSession()) {
                return@withContext Result.Unavailable(
                    "Account changed during purchase processing.",
                )
            }
            if (!response.isSuccessful) {
                return@withContext Result.Unavailable(
                    "Purchase could not be completed (HTTP ${response.code()}).",
                )
            }
            val body = response.body()
                ?: return@withContext Result.Unavailable(
                    "The server returned an empty purchase response.",
                )
            Result.Completed(
                response = body,
                status = GoogleCheckoutStatus.fromServer(body.consumptionStatus),
            )
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being turned into an
            // Unavailable result by the catch below.
            throw error
        } catch (_: Exception) {
            // Network, HTTP-layer and parsing exceptions from any step all collapse into this one
            // retry message.
            Result.Unavailable("Purchase processing is unavailable. Please retry later.")
        }
    }
}
