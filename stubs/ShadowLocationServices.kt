/*
 * Stand-in for Google Play services' fused location provider, which can't be had under Robolectric
 * (no Play services, no GPS device). A Robolectric shadow of LocationServices (registered in
 * src/test/resources/robolectric.properties) hands out a FusedLocationProviderClient that serves the
 * locations the platform's LocationManager holds: a test sets them with Robolectric's
 * ShadowLocationManager (simulateLocation / setLastKnownLocation). Only the members the app calls
 * work; any other member throws UnsupportedOperationException.
 */
package com.caldazo.stubs

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            StandInFusedLocationClient(context)
    }
}

private val unsupported = Proxy.newProxyInstance(
    FusedLocationProviderClient::class.java.classLoader,
    arrayOf(FusedLocationProviderClient::class.java)
) { _, method, _ -> throw UnsupportedOperationException("${method.name} is not part of the location stand-in") }
    as FusedLocationProviderClient

/** Platform listeners registered for each callback, so removeLocationUpdates can find them. */
private val listeners = mutableMapOf<LocationCallback, LocationListener>()

class StandInFusedLocationClient(context: Context) : FusedLocationProviderClient by unsupported {
    private val locationManager = context.getSystemService(LocationManager::class.java)!!

    /** The newest fix any provider holds; the passive provider hears every provider's fixes. */
    override fun getLastLocation(): Task<Location> = Tasks.forResult(
        locationManager.allProviders.mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.elapsedRealtimeNanos }
    )

    override fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location> =
        getLastLocation()

    override fun requestLocationUpdates(
        request: LocationRequest,
        callback: LocationCallback,
        looper: Looper?
    ): Task<Void> {
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult.create(listOf(location))) }
        removeLocationUpdates(callback)
        listeners[callback] = listener
        locationManager.requestLocationUpdates(
            LocationManager.PASSIVE_PROVIDER,
            request.intervalMillis,
            request.minUpdateDistanceMeters,
            listener,
            looper ?: Looper.getMainLooper()
        )
        return Tasks.forResult(null)
    }

    override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
