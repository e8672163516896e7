/*
 * Holds a Qwest attempt's scoring outcome: puzzle points, completion, eligibility, best-result
 * flags and awarded points. Every field defaults, so a bare constructor gives zeros, false and
 * nulls.
 */
package com.caldazo.app.models

data class QwestPointsResult(
    val puzzlePointsEarned: Int = 0,
    val puzzlePointsAvailable: Int = 0,
    val completionPercentage: Double = 0.0,
    val eligibleStopCount: Int = 0,
    val routeDistanceMiles: Double = 0.0,
    val maximumQwestPoints: Int = 0,
    val eligible: Boolean = false,
    val ineligibleReason: String? = null,
    val previousBestCompletionPercentage: Double? = null,
    val newBest: Boolean = false,
    val newBestScore: Boolean = false,
    val qwestPointImprovement: Int = 0,
    val qwestPointsAwarded: Int = 0,
    val availableQwestPoints: Int? = null,
    val lifetimeQwestPoints: Int? = null
)
