/*
 * Describes the outcome of a stop visit: message, attempt, completed stop and timing, plus route,
 * completed, available and locked stop lists and midpoint counts.
 */
package com.caldazo.app.models

/**
 * Only message and attempt are required; success defaults to true, the lists default to empty, and
 * other fields to false or null.
 */
data class BtdtVisitResponse(
    val message: String,
    val success: Boolean = true,
    val qwestCompleted: Boolean = false,
    val completedStop: QwestStop? = null,
    val completionMethod: String? = null,
    val visitedOn: String? = null,
    val visitedTime: String? = null,
    val recordedAt: String? = null,
    val attempt: QwestAttempt,
    val routeType: String? = null,
    val completionAvailable: Boolean = false,
    val routeStops: List<QwestStop> = emptyList(),
    val completedStopIds: List<Int> = emptyList(),
    val availableStops: List<QwestStop> = emptyList(),
    val lockedStops: List<QwestStop>? = emptyList(),
    val completedMidpoints: Int? = null,
    val requiredMidpoints: Int? = null
)
