/*
 * Receives fused location updates and, for the stop currently displayed, writes the distance in
 * feet and the bearing in degrees into Compose state holders, along with a status message.
 * Composables reading those states recompose on each update.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.caldazo.app.models.QwestStop

class ActiveQwestLocationCallback(
    private val displayedStopState: State<QwestStop?>,
    private val distanceToCurrentStopFeet: MutableState<Float?>,
    private val bearingToCurrentStop: MutableState<Float?>,
    private val locationMessage: MutableState<String>
) : LocationCallback() {

    override fun onLocationResult(result: LocationResult) {
        // Returns without touching any state when the result has no location or no stop is
        // displayed, so the previous distance, bearing and message stay shown.
        val lastLocation = result.lastLocation ?: return
        val currentStop = displayedStopState.value ?: return

        distanceToCurrentStopFeet.value = calculateDistanceFeet(
            currentLatitude = lastLocation.latitude,
            currentLongitude = lastLocation.longitude,
            stopLatitude = currentStop.latitude,
            stopLongitude = currentStop.longitude
        )

        bearingToCurrentStop.value = calculateBearingDegrees(
            currentLatitude = lastLocation.latitude,
            currentLongitude = lastLocation.longitude,
            stopLatitude = currentStop.latitude,
            stopLongitude = currentStop.longitude
        )

        // Accuracy is truncated to whole meters, so 12.7 becomes 12, while the distance above is
        // kept in feet.
        locationMessage.value =
            "Auto-updating distance • Accuracy: ${lastLocation.accuracy.toInt()} meters"
    }
}
