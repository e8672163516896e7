/*
 * Measures the distance from a user's position to a stop using Android's Location.distanceBetween,
 * and tests whether that distance lies within a given radius. isInsideStopRadius delegates to
 * distanceInMeters.
 */
package com.caldazo.app.location

import android.location.Location

object LocationUtils {

    fun distanceInMeters(
        userLatitude: Double,
        userLongitude: Double,
        stopLatitude: Double,
        stopLongitude: Double
    ): Float {
        // distanceBetween puts the distance in index 0, so a one-element array is enough to
        // receive it.
        val results = FloatArray(1)

        Location.distanceBetween(
            userLatitude,
            userLongitude,
            stopLatitude,
            stopLongitude,
            results
        )

        return results[0]
    }

    fun isInsideStopRadius(
        userLatitude: Double,
        userLongitude: Double,
        stopLatitude: Double,
        stopLongitude: Double,
        radiusMeters: Double
    ): Boolean {
        val distance = distanceInMeters(
            userLatitude,
            userLongitude,
            stopLatitude,
            stopLongitude
        )

        // The boundary counts as inside: a distance of exactly 50.0 meters with a radius of 50.0
        // returns true.
        return distance <= radiusMeters
    }
}
