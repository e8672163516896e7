/*
 * Stand-in for Google Play's billing service, which can't be had here. Under Robolectric the real
 * BillingClient (billing 8.0.0, with automatic service reconnection) calls itself ready, and each
 * query then spends seconds trying to bind a Play service that never answers. This Robolectric
 * shadow (registered in src/test/resources/robolectric.properties) answers as a device without
 * Google Play: the client is never ready and every connection attempt ends at once as
 * BILLING_UNAVAILABLE, so no product is offered and no purchase is ever reported, let alone paid.
 */
package com.caldazo.stubs

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
class ShadowBillingClient {
    @Implementation
    fun isReady(): Boolean = false

    @Implementation
    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(
            BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                .setDebugMessage("Google Play is not available on this device.")
                .build()
        )
    }
}
