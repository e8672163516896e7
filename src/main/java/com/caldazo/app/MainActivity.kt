package com.caldazo.app

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.caldazo.app.billing.GooglePlayBillingManager
import com.caldazo.app.billing.GooglePurchaseRecoveryCoordinator
import com.caldazo.app.network.AppAppearanceMode
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.ui.theme.CaldaZoTheme
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var billingManager: GooglePlayBillingManager
    private lateinit var purchaseInspector: GooglePurchaseRecoveryCoordinator
    private var purchaseInspectionJob: Job? = null
    private var purchaseInspectionRequestedAgain = false
    private val automaticPurchaseRecoveryEnabled: Boolean = true
    /**
     * Compose state, so each increment recomposes the app with the new revision.
     */
    private var storeCreditRecoveryRevision by mutableStateOf(0)

    private fun onGooglePurchaseUpdate(
        result: BillingResult,
        purchases: List<Purchase>,
    ) {
        // Failed responses and empty purchase lists trigger no inspection.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases.isEmpty()) return
        // The billing callback may arrive off the main thread, and by then the activity may be
        // closing or the user signed out.
        runOnUiThread {
            if (isFinishing || isDestroyed || !AuthTokenStore.hasToken()) return@runOnUiThread
            inspectPurchasesReadOnly()
        }
    }

    /** Recovers Google Play purchases when automatic recovery is enabled, otherwise only inspects them. */
    internal fun inspectPurchasesReadOnly() {
        // The billing callback can fire before onCreate has assigned the coordinator; without a
        // token nothing runs.
        if (!this::purchaseInspector.isInitialized || !AuthTokenStore.hasToken()) return
        // Overlapping requests are coalesced into one flag rather than queued, so any number of
        // calls during a run yield a single rerun.
        if (purchaseInspectionJob?.isActive == true) {
            purchaseInspectionRequestedAgain = true
            return
        }
        purchaseInspectionJob = lifecycleScope.launch {
            try {
                if (automaticPurchaseRecoveryEnabled) {
                    when (val result = purchaseInspector.recover()) {
                        is GooglePurchaseRecoveryCoordinator.RecoveryResult.Success -> {
                            val summary = result.summary
                            // Signals the UI that store credits may have changed.
                            storeCreditRecoveryRevision += 1
                            Log.d(
                                "WQBillingRecovery",
                                "Recovery: finalized=${summary.completedCount}, retryConsumption=${summary.retryNeededCount}, pending=${summary.pendingCount}, ineligible=${summary.ineligibleCount}, deferred=${summary.deferredCount}",
                            )
                        }
                        is GooglePurchaseRecoveryCoordinator.RecoveryResult.Unavailable -> {
                            Log.d("WQBillingRecovery", "Recovery unavailable: ${result.message}")
                        }
                    }
                    // When recovery runs, the read-only inspection below is skipped entirely.
                    return@launch
                }

                when (val result = purchaseInspector.inspect()) {
                    is GooglePurchaseRecoveryCoordinator.Result.Success -> {
                        val inspection = result.inspection
                        Log.d(
                            "WQBillingInspection",
                            "Read-only: eligible=${inspection.eligibleCount}, pending=${inspection.pendingCount}, ineligible=${inspection.ineligibleCount}",
                        )
                    }
                    is GooglePurchaseRecoveryCoordinator.Result.Unavailable ->
                        Log.d("WQBillingInspection", "Read-only inspection unavailable: ${result.message}")
                }
            } finally {
                // A request that arrived during the run gets exactly one follow-up run, and only
                // if the activity is alive and a token still exists.
                if (purchaseInspectionRequestedAgain) {
                    purchaseInspectionRequestedAgain = false
                    if (!isFinishing && !isDestroyed && AuthTokenStore.hasToken()) {
                        // Clearing the reference first is required: this code runs inside the
                        // still-active job, so the recursive call would otherwise see it as
                        // active, set the flag again and never launch.
                        purchaseInspectionJob = null
                        inspectPurchasesReadOnly()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        billingManager = GooglePlayBillingManager(applicationContext)
        purchaseInspector = GooglePurchaseRecoveryCoordinator(billingManager)
        billingManager.setPurchaseUpdateListener { result, purchases ->
            onGooglePurchaseUpdate(result, purchases)
        }
        val pendingInviteCode = intent?.data
            ?.takeIf { it.scheme == "caldazo" && it.host == "beta-invite" }
            ?.lastPathSegment
        enableEdgeToEdge()
        setContent {
            var appearanceMode by remember { mutableStateOf(AppAppearanceMode.SYSTEM) }
            val systemDarkTheme = isSystemInDarkTheme()
            // Keyed on Unit, so this runs once when content is first composed, not on each mode
            // change.
            LaunchedEffect(Unit) {
                syncAppearanceMode(appearanceMode) { appearanceMode = it }
            }
            val darkTheme = when (appearanceMode) {
                AppAppearanceMode.SYSTEM -> systemDarkTheme
                AppAppearanceMode.LIGHT -> false
                AppAppearanceMode.DARK -> true
            }

            CaldaZoTheme(darkTheme = darkTheme) {
                CaldaZoApp(
                    initialInviteCode = pendingInviteCode,
                    themeMode = appearanceMode,
                    onThemeModeChange = { mode ->
                        appearanceMode = mode
                        lifecycleScope.launch {
                            // The local choice is shown immediately; on success it is replaced by
                            // the server's saved value, and on failure the local choice stays.
                            authService.setAppearanceMode(mode).onSuccess { savedMode ->
                                appearanceMode = savedMode
                            }
                        }
                    },
                    onInspectPurchases = ::inspectPurchasesReadOnly,
                    storeCameraEnabled = BuildConfig.ANDROID_READY_PLAYER_ME_CAMERA_ENABLED && BuildConfig.UNREAL_STREAMING_ENABLED,
                    storeCreditRecoveryRevision = storeCreditRecoveryRevision,
                )
            }
        }
    }
}
