/*
 * Stand-in for Google Play's billing service, which can't be had here. Under Robolectric the real
 * BillingClient (billing 8.0.0, with automatic service reconnection) calls itself ready, and each
 * query then spends seconds trying to bind a Play service that never answers. This Robolectric
 * shadow (registered in src/test/resources/robolectric.properties) answers at once as a Play store
 * that offers none of this app's products: the connection is made, every credit product comes back
 * unfetched, so no package can be bought. The only owned purchases are those a test's own call
 * puts in [ownedPurchases]; none is paid unless the test marks it paid on the backend stand-in.
 */
package com.caldazo.stubs

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
class ShadowBillingClient {
    private var connected = false

    @Implementation
    fun isReady(): Boolean = connected

    @Implementation
    fun startConnection(listener: BillingClientStateListener) {
        connected = true
        listener.onBillingSetupFinished(ok)
    }

    @Implementation
    fun endConnection() {
        connected = false
    }

    @Implementation
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        listener.onProductDetailsResponse(ok, QueryProductDetailsResult.create(emptyList(), emptyList()))
    }

    @Implementation
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(ok, ownedPurchases.toList())
    }

    companion object {
        private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

        /** What Play reports the signed-in user owns; only a test adds to it. */
        val ownedPurchases = mutableListOf<Purchase>()

        @JvmStatic
        @Resetter
        fun reset() = ownedPurchases.clear()
    }
}
