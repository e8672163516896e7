package com.caldazo.app.models

/**
 * description and radius may be omitted and then stay null, and allowBtdt defaults to false;
 * distanceMiles has no default.
 */
data class NearbyQwestLocation(
    val id: Int,
    val title: String,
    val description: String? = null,
    val latitude: Double,
    val longitude: Double,
    val radius: Int? = null,
    val allowBtdt: Boolean = false,
    val distanceMiles: Double
)
