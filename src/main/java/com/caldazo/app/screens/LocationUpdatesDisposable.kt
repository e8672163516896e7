/*
 * Stops location updates for the given callback when the owning disposable effect is disposed, so
 * the callback no longer writes state.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.DisposableEffectResult

import com.google.android.gms.location.FusedLocationProviderClient

class LocationUpdatesDisposable(
    private val fusedLocationClient: FusedLocationProviderClient,
    private val locationCallback: ActiveQwestLocationCallback
) : DisposableEffectResult {

    override fun dispose() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }
}
