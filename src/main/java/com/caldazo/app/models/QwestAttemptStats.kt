/*
 * Groups qwest attempt counts by outcome; counts default to zero, while completion rate and
 * average minutes default to null.
 */
package com.caldazo.app.models

data class QwestAttemptStats(
    val totalAttempts: Int = 0,
    val activeAttempts: Int = 0,
    val completedAttempts: Int = 0,
    val abandonedAttempts: Int = 0,
    val failedAttempts: Int = 0,
    val completionRate: Double? = null,
    val averageCompletionMinutes: Int? = null,
)
