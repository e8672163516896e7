/*
 * Groups achievement tiers under one title with a single shared current progress value.
 */
package com.caldazo.app.screens

internal data class AchievementSeries(
    val title: String,
    val currentValue: Int,
    val tiers: List<AchievementTier>,
)
