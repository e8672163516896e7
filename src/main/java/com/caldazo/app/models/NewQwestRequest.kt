/*
 * Fields for a new qwest; routeType, travelMode and allowBtdt fall back to "point_to_point",
 * "walking" and false when omitted, while requiredMidpoints and badgeId stay null.
 */
package com.caldazo.app.models

data class NewQwestRequest(
    val title: String,
    val description: String,
    val city: String,
    val stateProvince: String,
    val country: String,
    val difficulty: String,
    val estimatedMinutes: Int,
    val routeType: String = "point_to_point",
    val travelMode: String = "walking",
    val requiredMidpoints: Int? = null,
    val allowBtdt: Boolean = false,
    val badgeId: Int? = null
)
