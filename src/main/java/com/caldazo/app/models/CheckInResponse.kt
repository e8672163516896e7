/*
 * Carries a check-in outcome: the success flag, the measured distance against the allowed radius
 * in feet, the stops involved and the updated attempt.
 */
package com.caldazo.app.models

/**
 * Either stop may be null, the midpoint counts default to null and completionAvailable defaults to
 * false.
 */
data class CheckInResponse(
    val message: String,
    val success: Boolean,
    val distanceFeet: Double,
    val allowedRadiusFeet: Int,
    val completedStop: QwestStop?,
    val nextStop: QwestStop?,
    val qwestCompleted: Boolean,
    val attempt: QwestAttempt,
    val availableStops: List<QwestStop> = emptyList(),
    val completedMidpoints: Int? = null,
    val requiredMidpoints: Int? = null,
    val completionAvailable: Boolean = false
)
