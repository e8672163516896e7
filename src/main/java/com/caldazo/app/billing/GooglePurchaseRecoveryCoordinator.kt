/*
 * Inspects and recovers Google Play in-app purchases for the signed-in account by combining the
 * app's own API with the Play Billing client. Both public operations follow one sequence: capture
 * the session token and base URL, fetch the profile and billing config, connect billing, query
 * owned purchases, then classify each purchase. After every suspending step the session is
 * re-checked, and any change ends the run as Unavailable. inspect only counts classifications,
 * while recover, serialized by a mutex, also hands eligible purchases to a fulfillment coordinator
 * and tallies its outcomes. Failures other than cancellation come back as Unavailable messages
 * rather than exceptions.
 */
package com.caldazo.app.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.network.RetrofitClient
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class GooglePurchaseRecoveryCoordinator(
    private val billingManager: GooglePlayBillingManager,
) {
    /**
     * Outcome of inspect; Unavailable carries a user-facing message and no counts.
     */
    sealed interface Result {
        data class Success(val inspection: Inspection) : Result
        data class Unavailable(val message: String) : Result
    }

    /**
     * Every owned purchase lands in exactly one of the three counts, so their sum equals the
     * number of purchases Play returned.
     */
    data class Inspection(
        val authenticatedUserId: Int,
        val eligibleCount: Int,
        val pendingCount: Int,
        val ineligibleCount: Int,
    )

    sealed interface RecoveryResult {
        data class Success(val summary: RecoverySummary) : RecoveryResult
        data class Unavailable(val message: String) : RecoveryResult
    }

    /**
     * Every owned purchase adds exactly one to one of the five counts. pendingCount merges three
     * sources: a Pending classification, a Pending fulfillment result, and a completed fulfillment
     * whose status maps to PENDING.
     */
    data class RecoverySummary(
        val authenticatedUserId: Int,
        val completedCount: Int,
        val pendingCount: Int,
        val ineligibleCount: Int,
        val deferredCount: Int,
        val retryNeededCount: Int = 0,
    )

    /**
     * Serializes recover calls so two recoveries never process purchases at the same time; a
     * second caller suspends until the first returns. inspect does not take this lock.
     */
    private val recoveryMutex = Mutex()
    /**
     * One instance, shared by every recover call on this coordinator.
     */
    private val fulfillment = GooglePurchaseFulfillmentCoordinator()

    /**
     * Runs on the main dispatcher, without a redispatch when the caller is already there.
     */
    suspend fun inspect(): Result = withContext(Dispatchers.Main.immediate) {
        /**
         * A missing or blank token stops the run before any network request.
         */
        val sessionToken = AuthTokenStore.getToken()
            ?.takeIf(String::isNotBlank)
            ?: return@withContext Result.Unavailable("Sign in to inspect purchases.")
        /**
         * Captured together with the token so sameSession can detect a switch of account or
         * endpoint during later suspensions.
         */
        val sessionBaseUrl = RetrofitClient.getBaseUrl()
        try {
            val api = RetrofitClient.qwestApi
            val profile = api.getProfile()
            // A non-positive user id is treated as having no valid profile.
            if (!sameSession(sessionToken, sessionBaseUrl) || profile.user.id <= 0) {
                return@withContext Result.Unavailable("Account changed during purchase inspection.")
            }
            val billingResponse = api.getGoogleBillingConfig()
            if (!sameSession(sessionToken, sessionBaseUrl)) {
                return@withContext Result.Unavailable("Account changed during purchase inspection.")
            }
            // The HTTP status is checked first; a successful response can still have a null body,
            // which is handled next.
            if (!billingResponse.isSuccessful) {
                return@withContext Result.Unavailable(
                    "Billing configuration unavailable (HTTP ${billingResponse.code()})."
                )
            }
            val config = billingResponse.body()
                ?: return@withContext Result.Unavailable("Billing configuration is empty.")
            // A blank account identifier ends the run before billing is contacted.
            if (config.obfuscatedAccountId.isBlank()) {
                return@withContext Result.Unavailable("Billing account identifier is missing.")
            }

            // Bridges the callback API to a suspension. The isActive guard ignores a callback that
            // arrives after cancellation or a second time, because resuming a finished
            // continuation throws.
            val connection = suspendCancellableCoroutine<BillingResult> { continuation ->
                billingManager.connect { result ->
                    if (continuation.isActive) continuation.resume(result)
                }
            }
            if (!sameSession(sessionToken, sessionBaseUrl)) {
                return@withContext Result.Unavailable("Account changed during purchase inspection.")
            }
            // The connection code is checked only after the session check, so an account change is
            // reported ahead of a billing error.
            if (connection.responseCode != BillingResponseCode.OK) {
                return@withContext Result.Unavailable(
                    "Google Play Billing unavailable (code ${connection.responseCode})."
                )
            }

            val owned = suspendCancellableCoroutine<GooglePlayBillingManager.OwnedPurchasesResult> { continuation ->
                billingManager.queryOwnedInAppPurchases { result ->
                    if (continuation.isActive) continuation.resume(result)
                }
            }
            if (!sameSession(sessionToken, sessionBaseUrl)) {
                return@withContext Result.Unavailable("Account changed during purchase inspection.")
            }
            // A non-null errorCode means the query failed, and no purchases are counted.
            if (owned.errorCode != null) {
                return@withContext Result.Unavailable(
                    "Google Play purchase query failed (code ${owned.errorCode})."
                )
            }

            var eligible = 0
            var pending = 0
            var ineligible = 0
            // Example: three owned purchases classified Eligible, Pending and NotEligible give
            // eligible 1, pending 1 and ineligible 1.
            owned.purchases.forEach { purchase ->
                when (GooglePurchaseRecoveryEligibility.classify(purchase, config)) {
                    is GooglePurchaseRecoveryEligibility.Decision.Eligible -> eligible += 1
                    GooglePurchaseRecoveryEligibility.Decision.Pending -> pending += 1
                    GooglePurchaseRecoveryEligibility.Decision.NotEligible -> ineligible += 1
                }
            }
            Result.Success(
                Inspection(
                eligibleCount = eligible,
                authenticatedUserId = profile.user.id,
                pendingCount = pending,
                ineligibleCount = ineligible,
                ),
            )
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not turn a cancelled
            // coroutine into an Unavailable result.
            throw cancellation
        } catch (_: Exception) {
            // Any other exception, such as a failed API call, becomes one generic message.
            Result.Unavailable("Purchase inspection could not be completed.")
        }
    }

    /**
     * Same setup sequence as inspect, with recovery-specific messages. The whole run, including
     * fulfillment of every purchase, holds recoveryMutex.
     */
    suspend fun recover(): RecoveryResult = recoveryMutex.withLock {
        withContext(Dispatchers.Main.immediate) {
            val sessionToken = AuthTokenStore.getToken()
                ?.takeIf(String::isNotBlank)
                ?: return@withContext RecoveryResult.Unavailable("Sign in to recover purchases.")
            val sessionBaseUrl = RetrofitClient.getBaseUrl()
            try {
                val api = RetrofitClient.qwestApi
                val profile = api.getProfile()
                if (!sameSession(sessionToken, sessionBaseUrl) || profile.user.id <= 0) {
                    return@withContext RecoveryResult.Unavailable("Account changed during purchase recovery.")
                }
                val billingResponse = api.getGoogleBillingConfig()
                if (!sameSession(sessionToken, sessionBaseUrl)) {
                    return@withContext RecoveryResult.Unavailable("Account changed during purchase recovery.")
                }
                if (!billingResponse.isSuccessful) {
                    return@withContext RecoveryResult.Unavailable(
                        "Billing configuration unavailable (HTTP ${billingResponse.code()})."
                    )
                }
                val config = billingResponse.body()
                    ?: return@withContext RecoveryResult.Unavailable("Billing configuration is empty.")
                if (config.obfuscatedAccountId.isBlank()) {
                    return@withContext RecoveryResult.Unavailable("Billing account identifier is missing.")
                }
                // Same callback bridge as in inspect; the guard drops late or repeated callbacks.
                val connection = suspendCancellableCoroutine<BillingResult> { continuation ->
                    billingManager.connect { result ->
                        if (continuation.isActive) continuation.resume(result)
                    }
                }
                if (!sameSession(sessionToken, sessionBaseUrl)) {
                    return@withContext RecoveryResult.Unavailable("Account changed during purchase recovery.")
                }
                if (connection.responseCode != BillingResponseCode.OK) {
                    return@withContext RecoveryResult.Unavailable(
                        "Google Play Billing unavailable (code ${connection.responseCode})."
                    )
                }

                val owned = suspendCancellableCoroutine<GooglePlayBillingManager.OwnedPurchasesResult> { continuation ->
                    billingManager.queryOwnedInAppPurchases { result ->
                        if (continuation.isActive) continuation.resume(result)
                    }
                }
                if (!sameSession(sessionToken, sessionBaseUrl)) {
                    return@withContext RecoveryResult.Unavailable("Account changed during purchase recovery.")
                }
                if (owned.errorCode != null) {
                    return@withContext RecoveryResult.Unavailable(
                        "Google Play purchase query failed (code ${owned.errorCode})."
                    )
                }

                var completed = 0
                var pending = 0
                var ineligible = 0
                var deferred = 0
                var retryNeeded = 0
                // The session is checked before each purchase because fulfillment can suspend.
                // forEach is inline, so the return below leaves recover directly, and counts for
                // purchases already processed are not reported.
                owned.purchases.forEach { purchase ->
                    if (!sameSession(sessionToken, sessionBaseUrl)) {
                        return@withContext RecoveryResult.Unavailable("Account changed during purchase recovery.")
                    }
                    when (GooglePurchaseRecoveryEligibility.classify(purchase, config)) {
                        GooglePurchaseRecoveryEligibility.Decision.Pending -> pending += 1
                        GooglePurchaseRecoveryEligibility.Decision.NotEligible -> ineligible += 1
                        is GooglePurchaseRecoveryEligibility.Decision.Eligible -> {
                            // Only eligible purchases reach fulfillment, and each result is mapped
                            // to exactly one counter.
                            when (val result = fulfillment.process(purchase)) {
                                is GooglePurchaseFulfillmentCoordinator.Result.Completed -> {
                                    // Used as an expression so that unknown outcomes fail the recovery.
                                    when (GoogleRecoveryOutcome.fromStatus(result.status)) {
                                        GoogleRecoveryOutcome.FINALIZED -> completed += 1
                                        // Example: a Completed result whose status maps to
                                        // RETRY_CONSUMPTION increases retryNeeded by one and
                                        // leaves completed unchanged.
                                        GoogleRecoveryOutcome.RETRY_CONSUMPTION -> retryNeeded += 1
                                        GoogleRecoveryOutcome.PENDING -> pending += 1
                                        GoogleRecoveryOutcome.DEFERRED -> deferred += 1
                                    }.let { }
                                }
                                // An Unavailable fulfillment result counts as deferred instead of
                                // failing the whole recovery, so the remaining purchases are still
                                // processed.
                                GooglePurchaseFulfillmentCoordinator.Result.Pending -> pending += 1
                                is GooglePurchaseFulfillmentCoordinator.Result.Unavailable -> deferred += 1
                                GooglePurchaseFulfillmentCoordinator.Result.NotEligible -> ineligible += 1
                            }
                        }
                    }
                }
                // A final check ensures a summary is never returned for a session that changed
                // while the last purchase was processed.
                if (!sameSession(sessionToken, sessionBaseUrl)) {
                    return@withContext RecoveryResult.Unavailable("Account changed during purchase recovery.")
                }
                RecoveryResult.Success(
                    RecoverySummary(
                        completedCount = completed,
                        pendingCount = pending,
                        ineligibleCount = ineligible,
                        deferredCount = deferred,
                        retryNeededCount = retryNeeded,
                        authenticatedUserId = profile.user.id,
                    ),
                )
            } catch (cancellation: CancellationException) {
                // Rethrown for the same reason as in inspect.
                throw cancellation
            } catch (_: Exception) {
                // Any other exception discards all counts and returns one generic message.
                RecoveryResult.Unavailable("Purchase recovery could not be completed.")
            }
        }
    }

    // True while the signed-in token and API endpoint are still the ones the operation started with.
    private fun sameSession(token: String, baseUrl: String): Boolean {
        // A sign-out that leaves getToken returning null also fails this comparison.
        return AuthTokenStore.getToken() == token && RetrofitClient.getBaseUrl() == baseUrl
    }
}
