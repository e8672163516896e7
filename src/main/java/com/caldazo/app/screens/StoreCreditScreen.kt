/*
 * Loads the user's credit balance from the server and the credit package catalog through the
 * billing repository, then shows both in one scrolling list with buy buttons. One LaunchedEffect
 * runs both loads in order and writes remembered state that the list reads; Refresh and
 * recoveryRevision restart it by changing its keys. A tap on a package starts the repository's
 * purchase flow in the composition's coroutine scope, and isPurchasing locks every buy button
 * until that call returns, after which a status message appears below the catalog.
 * CreditPackageCard draws each package and enables its button only when Play supplied a one-time
 * price.
 */
package com.caldazo.app.screens

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldazo.app.billing.BillingPurchaseStartResult
import com.caldazo.app.billing.GoogleBillingCatalogRepository
import com.caldazo.app.billing.GooglePlayBillingManager
import com.caldazo.app.components.WQOutlinedButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Store Credit screen: shows the user's credit balance and the credit packages
 * offered through Google Play. Balance and catalog are reloaded on refresh and
 * whenever [recoveryRevision] changes.
 */
@Composable
fun StoreCreditScreen(
    billingManager: GooglePlayBillingManager,
    recoveryRevision: Int = 0,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The cast gives null when the composition's context is not an Activity; purchase needs an
    // Activity, so the tap handler then starts no purchase.
    val activity = context as? Activity
    // Keyed on billingManager so the repository is rebuilt only when a different manager is
    // passed, which also restarts the LaunchedEffect below because the repository is one of its
    // keys.
    val billingCatalogRepository = remember(billingManager) {
        GoogleBillingCatalogRepository(billingManager)
    }

    // Bumped by the Refresh button; its value is only used as a LaunchedEffect key, so any change,
    // not the number itself, triggers a reload.
    var retryRevision by remember { mutableIntStateOf(0) }
    var isLoading by remember { mutableStateOf(true) }
    var balance by remember { mutableStateOf<Int?>(null) }
    var balanceError by remember { mutableStateOf<String?>(null) }
    var catalogResult by remember { mutableStateOf<GoogleBillingCatalogRepository.LoadResult?>(null) }
    var isPurchasing by remember { mutableStateOf(false) }
    // Holds the outcome text of the last purchase attempt; cleared when a new attempt starts.
    var positiveMessage by remember { mutableStateOf<String?>(null) }

    // A change in any key cancels the running load and starts a new one, so a Refresh tap mid-load
    // abandons the old results instead of letting them land late.
    LaunchedEffect(billingCatalogRepository, retryRevision, recoveryRevision) {
        // Every field is reset first so the card shows "Loading balance..." and the catalog shows
        // the spinner instead of stale data from the previous run.
        isLoading = true
        balanceError = null
        catalogResult = null
        balance = null

        try {
            // The balance call runs on the IO dispatcher; the assignments after it run back on the
            // effect's own context, where Compose state is written.
            val balanceResponse = withContext(Dispatchers.IO) {
                fetchStoreCreditBalance()
            }
            if (balanceResponse.isSuccessful) {
                val body = balanceResponse.body()
                if (body != null) {
                    balance = body.balance
                } else {
                    balanceError = "The server returned an empty balance."
                }
            } else {
                balanceError = "Could not load credit balance (HTTP ${balanceResponse.code()})."
            }
        } catch (exception: CancellationException) {
            // Rethrown so cancellation from a key change or from leaving the screen stops the
            // effect; the general Exception branch below would otherwise swallow it.
            throw exception
        } catch (exception: Exception) {
            balanceError = "Credit balance could not be loaded. Please try again."
        }

        // Runs only after the balance step has finished, whether it succeeded or failed, so a
        // balance error never prevents the catalog from loading.
        try {
            catalogResult = billingCatalogRepository.loadCatalog()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            catalogResult = GoogleBillingCatalogRepository.LoadResult.Failure(
                "Credit packages could not be loaded. Please try again.",
            )
        } finally {
            // Placed in finally so isLoading drops even when the catalog step throws; it stays
            // true across the whole balance step, which keeps buy buttons disabled until both
            // loads end.
            isLoading = false
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Text(
                "Store Credit",
                style = MaterialTheme.typography.headlineMedium,
            )
        }

        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "Your Store Credit Balance",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    when {
                        // Checked before balanceError, so a balance of 0 still shows "0 credits";
                        // only null falls through to the error or loading text.
                        balance != null -> {
                            Text(
                                "$balance credits",
                                style = MaterialTheme.typography.headlineMedium,
                                fontWeight = FontWeight.Bold,
                            )
                        }

                        balanceError != null -> {
                            Text(
                                balanceError ?: "",
                                color = MaterialTheme.colorScheme.error,
                            )
                        }

                        else -> {
                            Text("Loading balance...")
                        }
                    }
                }
            }
        }

        item {
            Text(
                "Credit Packages",
                style = MaterialTheme.typography.titleMedium,
            )
        }

        // Copied into a local val so smart casts work on the delegated state property inside each
        // branch.
        when (val result = catalogResult) {
            is GoogleBillingCatalogRepository.LoadResult.Success -> {
                // The empty notice appears only when both lists are empty; with 0 available and 2
                // unavailable, the count line below is shown instead.
                if (result.availablePackages.isEmpty() && result.unavailablePackages.isEmpty()) {
                    item {
                        Text("No credit packages are available right now.")
                    }
                }

                // LazyColumn requires unique keys, so serverPackage.id must not repeat within
                // availablePackages.
                items(
                    items = result.availablePackages,
                    key = { item -> item.serverPackage.id },
                ) { packageItem ->
                    CreditPackageCard(
                        packageItem = packageItem,
                        enabled = !isLoading && !isPurchasing,
                        busy = isPurchasing,
                        onPurchase = { _ ->
                            val currentActivity = activity
                            if (!isPurchasing) {
                                // Without an Activity no purchase is attempted and isPurchasing
                                // stays false, so the buttons remain usable.
                                if (currentActivity == null) {
                                    positiveMessage = null
                                } else {
                                    // Set before launching so the enabled flag and the check above
                                    // block a second tap while the first purchase call is still
                                    // suspended.
                                    isPurchasing = true
                                    positiveMessage = null

                                    // rememberCoroutineScope is cancelled when this composable
                                    // leaves the composition, which also ends an unfinished
                                    // purchase call.
                                    scope.launch {
                                        when (
                                            billingCatalogRepository.purchase(
                                                activity = currentActivity,
                                                creditPackage = packageItem,
                                            )
                                        ) {
                                            is BillingPurchaseStartResult.AwaitingVerification -> {
                                                positiveMessage =
                                                    "Purchase submitted. Credits will appear after Google Play confirms the purchase."
                                            }
                                            is BillingPurchaseStartResult.Pending -> {
                                                positiveMessage = "Purchase is pending with Google Play."
                                            }
                                            is BillingPurchaseStartResult.UserCanceled -> {
                                                positiveMessage = "Purchase canceled."
                                            }
                                            is BillingPurchaseStartResult.Failure -> {
                                                positiveMessage = null
                                            }
                                        }

                                        // Reached only after purchase returns one of the four
                                        // results, re-enabling the buttons.
                                        isPurchasing = false
                                    }
                                }
                            }
                        },
                    )
                }

                // Unavailable packages get no cards; only their count is shown.
                if (result.unavailablePackages.isNotEmpty()) {
                    item {
                        Text(
                            "${result.unavailablePackages.size} package(s) are not currently available through Google Play.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }

            is GoogleBillingCatalogRepository.LoadResult.Failure -> {
                item {
                    Text(
                        result.message,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }

            null -> {
                item {
                    // The null state covers both an in-progress load, shown as a spinner, and a
                    // finished load that left no result.
                    if (isLoading) {
                        CircularProgressIndicator()
                    } else {
                        Text("Catalog not loaded.")
                    }
                }
            }
        }

        // Rendered after the catalog and before Refresh; the item exists only while a message is
        // set.
        positiveMessage?.let { msg ->
            item {
                Text(
                    msg,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Incrementing retryRevision changes a LaunchedEffect key and reruns both loads.
        item {
            WQOutlinedButton(
                text = "Refresh",
                onClick = { retryRevision++ },
            )
        }

        item {
            Text(
                "Purchases are processed by Google Play.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * One credit package offered through Google Play: name, credits, description and a buy button
 * with the Play price. The button needs a one-time offer with a price.
 */
@Composable
private fun CreditPackageCard(
    packageItem: GoogleBillingCatalogRepository.AvailablePackage,
    enabled: Boolean,
    busy: Boolean,
    onPurchase: (GoogleBillingCatalogRepository.AvailablePackage) -> Unit,
) {
    val serverPackage = packageItem.serverPackage
    // Uses the first one-time offer's formatted Play price; a null list or an empty list both
    // yield null.
    val price = packageItem.playDetails.oneTimePurchaseOfferDetailsList?.firstOrNull()?.formattedPrice
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(serverPackage.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text("${serverPackage.creditAmount} Store Credits")
            // Blank descriptions are treated the same as missing ones and produce no text.
            serverPackage.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // A package without a Play price cannot be bought even when the screen is idle.
            Button(onClick = { onPurchase(packageItem) }, enabled = enabled && price != null) {
                // remember keyed on busy builds a new state whenever busy changes, so the state
                // passed in always holds the current busy value.
                storeCreditButtonText(price, remember(busy) { mutableStateOf(busy) })
            }
        }
    }
}
