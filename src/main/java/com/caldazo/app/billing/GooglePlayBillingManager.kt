/*
 * Wraps a Play Billing client for one-time in-app credit products. Callers connect, query product
 * details for credit packages, launch a purchase after checking its parameters, and query owned
 * purchases. Purchase updates from the client go to one replaceable listener. Each query and
 * launch checks that the client is ready and reports failure through a result value instead of
 * throwing, so connect should succeed first. close drops the listener and ends the connection.
 */
package com.caldazo.app.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.caldazo.app.models.GoogleCreditPackage

class GooglePlayBillingManager(context: Context) {
    /**
     * The client is built from the application context, so it does not keep the passed-in context.
     * Pending purchases are enabled for one-time products, and the client reconnects to the
     * service on its own.
     */
    private val billingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener { result, purchases ->
            Log.d(TAG, "Google Play update: code=${result.responseCode}, count=${purchases?.size ?: 0}")
            // A null purchase list becomes an empty list. The listener is read when each update
            // arrives, so updates that come after close are dropped.
            purchaseUpdateListener?.onPurchaseUpdate(result, purchases.orEmpty())
        }
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        )
        .enableAutoServiceReconnection()
        .build()

    private var purchaseUpdateListener: PurchaseUpdateListener? = null

    fun setPurchaseUpdateListener(listener: PurchaseUpdateListener?) {
        purchaseUpdateListener = listener
    }

    fun connect(onResult: (BillingResult) -> Unit) {
        // When the client is already ready, an OK result is built and delivered at once. In that
        // case onResult runs before connect returns.
        if (billingClient.isReady) {
            onResult(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build())
            return
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) = onResult(result)

            // A disconnect is only logged, and onResult is not called a second time.
            override fun onBillingServiceDisconnected() {
                Log.w(TAG, "Google Play billing service disconnected")
            }
        })
    }

    fun queryCreditProducts(
        packages: List<GoogleCreditPackage>,
        onResult: (CatalogResult) -> Unit
    ) {
        // Ids are trimmed, blanks are dropped and duplicates removed, so [" a", "a", ""] becomes
        // ["a"].
        val requestedProductIds = packages.map { it.googleProductId.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        // With nothing to query, an empty result with no error code is returned and Play is never
        // called.
        if (requestedProductIds.isEmpty()) {
            onResult(CatalogResult(emptyMap(), emptySet()))
            return
        }
        if (!billingClient.isReady) {
            // When the client is not ready, every requested id is reported as unavailable along
            // with SERVICE_DISCONNECTED.
            onResult(CatalogResult(emptyMap(), requestedProductIds.toSet(), BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Google Play Billing is not connected"))
            return
        }

        val products = requestedProductIds.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        val queryParams = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        billingClient.queryProductDetailsAsync(queryParams) { result, detailsResult ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                onResult(
                    CatalogResult(
                        emptyMap(),
                        requestedProductIds.toSet(),
                        result.responseCode,
                        result.debugMessage
                    )
                )
                return@queryProductDetailsAsync
            }
            // Ids that Play returned make up the map, and the rest count as unavailable. For
            // example, requesting a and b and getting back only a gives unavailable {b}.
            val byId = detailsResult.productDetailsList.associateBy { it.productId }
            onResult(CatalogResult(byId, requestedProductIds.toSet() - byId.keys))
        }
    }

    fun launchCreditPurchase(
        activity: Activity,
        productDetails: ProductDetails,
        expectedGoogleProductId: String,
        obfuscatedAccountId: String,
        offerToken: String
    ): BillingResult {
        if (!billingClient.isReady) {
            return errorResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Google Play Billing is not connected")
        }
        // The details must belong to the expected product and be of type INAPP, and the account id
        // and offer token must not be blank. If any check fails, DEVELOPER_ERROR is returned
        // without starting a flow.
        if (
            expectedGoogleProductId.isBlank() ||
            productDetails.productId != expectedGoogleProductId ||
            productDetails.productType != BillingClient.ProductType.INAPP ||
            obfuscatedAccountId.isBlank() ||
            offerToken.isBlank()
        ) {
            return errorResult(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Invalid Store Credit purchase parameters")
        }
        // The token must match one of the product's one-time offers. A null offer list counts as
        // empty, so such a product is always rejected.
        if (productDetails.oneTimePurchaseOfferDetailsList.orEmpty().none { it.offerToken == offerToken }) {
            return errorResult(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Selected purchase offer is not eligible")
        }
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .setOfferToken(offerToken)
            .build()
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .setObfuscatedAccountId(obfuscatedAccountId)
            .build()
        // Only the launch outcome is returned here. The purchase result arrives later through the
        // listener.
        return billingClient.launchBillingFlow(activity, flowParams)
    }

    fun queryOwnedInAppPurchases(onResult: (OwnedPurchasesResult) -> Unit) {
        if (!billingClient.isReady) {
            onResult(OwnedPurchasesResult(emptyList(), BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Google Play Billing is not connected"))
            return
        }
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                onResult(OwnedPurchasesResult(purchases))
            } else {
                onResult(OwnedPurchasesResult(emptyList(), result.responseCode, result.debugMessage))
            }
        }
    }

    fun close() {
        // The listener is cleared before the connection ends, so late updates are not forwarded.
        purchaseUpdateListener = null
        billingClient.endConnection()
    }

    private fun errorResult(code: Int, message: String): BillingResult =
        BillingResult.newBuilder()
            .setResponseCode(code)
            .setDebugMessage(message)
            .build()

    fun interface PurchaseUpdateListener {
        fun onPurchaseUpdate(result: BillingResult, purchases: List<Purchase>)
    }

    /**
     * errorCode is null on success. unavailableGoogleIds holds requested ids that have no details.
     */
    data class CatalogResult(
        val productsByGoogleId: Map<String, ProductDetails>,
        val unavailableGoogleIds: Set<String>,
        val errorCode: Int? = null,
        val errorMessage: String? = null
    )

    data class OwnedPurchasesResult(
        val purchases: List<Purchase>,
        val errorCode: Int? = null,
        val errorMessage: String? = null
    )

    private companion object {
        const val TAG = "WQGooglePlayBilling"
    }
}
