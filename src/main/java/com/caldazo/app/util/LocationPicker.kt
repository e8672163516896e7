/*
 * Gets the device's current coordinates once from the fused location provider and passes them to
 * callbacks. requestLocation first checks whether fine or coarse location permission is granted.
 * If neither is granted, it only starts the permission request through the injected launcher and
 * returns. In that case neither callback fires, so the caller must call again after the permission
 * result arrives.
 */
package com.caldazo.app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

class LocationPicker(
    private val context: Context,
    private val permissionLauncher: ActivityResultLauncher<Array<String>>
) {

    fun requestLocation(
        onLocationFound: (lat: Double, lon: Double) -> Unit,
        onError: (String) -> Unit
    ) {
        val hasFine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val hasCoarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Either permission alone is enough to go on to the location request.
        if (!hasFine && !hasCoarse) {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
            return
        }

        val client = LocationServices.getFusedLocationProviderClient(context)
        client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, CancellationTokenSource().token)
            .addOnSuccessListener { location ->
                if (location != null) {
                    // A successful task can still carry a null location, which goes to onError
                    // instead of onLocationFound.
                    onLocationFound(location.latitude, location.longitude)
                } else {
                    onError("Unable to determine current location.")
                }
            }
            .addOnFailureListener { exception ->
                onError(exception.message ?: "Unable to determine location.")
            }
    }
}
