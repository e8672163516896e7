/*
 * Completed beta-test count plus earned badges, defaulting to zero and empty.
 */
package com.caldazo.app.models

data class BetaTesterStats(
    val completedBetaTests: Int = 0,
    val badges: List<BetaTesterBadge> = emptyList(),
)
