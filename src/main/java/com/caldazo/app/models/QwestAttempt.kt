/*
 * Holds one user's attempt at a qwest as a plain value: stop progress, reward state, timestamps
 * kept as strings, and optional route, stop lists and scoring results.
 */
package com.caldazo.app.models

/**
 * Fields with defaults can be omitted when building a value; completedStopIds and lockedStops
 * default to empty lists but still accept null, so readers must handle both.
 */
data class QwestAttempt(
    val id: Int,
    val qwestId: Int,
    val userId: Int?,
    val status: String,
    val completedStops: Int,
    val completedStopIds: List<Int>? = emptyList(),
    val rewardClaimed: Boolean,
    val startedAt: String?,
    val completedAt: String?,
    val rewardClaimedAt: String?,
    val totalStops: Int? = null,
    val currentStop: QwestStop? = null,
    val selectedStopId: Int? = null,
    val resumed: Boolean? = null,
    val routeType: String = "point_to_point",
    val allowBtdt: Boolean = false,
    val isBetaTest: Boolean = false,
    val rewardEligible: Boolean = true,
    val rewardIneligibleReason: String? = null,
    val pointsResult: QwestPointsResult? = null,
    val badgeResult: QwestBadgeResult? = null,
    val routeStops: List<QwestStop> = emptyList(),
    val availableStops: List<QwestStop> = emptyList(),
    val lockedStops: List<QwestStop>? = emptyList(),
    val completedMidpoints: Int? = null,
    val requiredMidpoints: Int? = null,
    val completionAvailable: Boolean = false
)
