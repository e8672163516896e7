/*
 * Renders one store-credit package from items as a card in a lazy list. Each call reads the
 * package's server data and Play product details, works out a price label and whether the button
 * is enabled, and wires the button to a purchase action. That action is built from the shared
 * scope, repository, billing manager and activity. The loading, checkoutInProgress and
 * checkoutMessage states belong to the caller; because loading and checkoutInProgress are read
 * here, the card recomposes when either changes.
 */
package com.caldazo.app.screens

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldazo.app.billing.GoogleBillingCatalogRepository
import com.caldazo.app.billing.GooglePlayBillingManager
import kotlinx.coroutines.CoroutineScope

class StoreCreditItemContent(
    val items: List<Any>,
    val checkoutEnabled: Boolean,
    val activity: Activity?,
    val scope: CoroutineScope,
    val repository: GoogleBillingCatalogRepository,
    val billingManager: GooglePlayBillingManager,
    val loading: MutableState<Boolean>,
    val checkoutInProgress: MutableState<Boolean>,
    val checkoutMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException unless every entry in items is an AvailablePackage.
        val availablePackage = this.items[index] as GoogleBillingCatalogRepository.AvailablePackage
        
        val serverPackage = availablePackage.serverPackage

        val playDetails = availablePackage.playDetails
        // The first entry of the offer list drives both the price and the enabled check; a null or
        // empty list yields null here.
        val oneTimeOfferDetails = playDetails.oneTimePurchaseOfferDetailsList?.firstOrNull()
        val fallbackOfferDetails = playDetails.oneTimePurchaseOfferDetails
        // When the list gives no offer, the price falls back to the single offer details. The
        // price can then show while the button stays disabled, because actionEnabled needs
        // oneTimeOfferDetails.
        val priceLabel = oneTimeOfferDetails?.formattedPrice ?: fallbackOfferDetails?.formattedPrice
        // A blank description counts as absent, so no empty text row is drawn.
        val description = serverPackage.description?.takeIf { it.isNotBlank() }
        
        val currentActivity = this@StoreCreditItemContent.activity
        
        // The handler is rebuilt only when one of these keys changes; the other arguments are
        // captured from the composition that built it.
        val onClick = remember(
            this@StoreCreditItemContent.scope,
            repository,
            serverPackage,
            currentActivity,
            billingManager
        ) {
            storeCreditPurchaseAction(
                checkoutEnabled,
                this@StoreCreditItemContent.scope,
                checkoutInProgress,
                checkoutMessage,
                repository,
                currentActivity,
                billingManager,
                serverPackage
            )
        }

        // A missing token becomes an empty string, which then fails the isNotBlank check below.
        val offerToken = oneTimeOfferDetails?.offerToken.orEmpty()

        // All six conditions must hold. For example, a null activity or a purchase already in
        // progress disables the button even when a valid offer token exists.
        val actionEnabled = this@StoreCreditItemContent.checkoutEnabled &&
                loading.value.not() &&
                checkoutInProgress.value.not() &&
                currentActivity != null &&
                oneTimeOfferDetails != null &&
                offerToken.isNotBlank()

        Card(Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = serverPackage.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                
                Text("${serverPackage.creditAmount} Store Credits")
                
                if (description != null) {
                    Text(
                        text = description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                
                // This text is used only when neither offer source supplies a formatted price.
                val finalPriceLabel = priceLabel ?: "Price unavailable"

                Text(
                    text = finalPriceLabel,
                    style = MaterialTheme.typography.titleMedium
                )

                Button(
                    onClick = onClick,
                    enabled = actionEnabled
                ) {
                    // The label gets the raw, possibly null, price rather than the fallback text.
                    storeCreditButtonText(priceLabel, this@StoreCreditItemContent.checkoutInProgress)
                }

                // When checkout is disabled, the button is already disabled through actionEnabled;
                // this note explains why.
                if (this@StoreCreditItemContent.checkoutEnabled.not()) {
                    Text(
                        text = "Purchasing is not available yet.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
