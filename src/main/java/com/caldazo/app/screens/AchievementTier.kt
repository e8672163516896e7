/*
 * Describes one achievement tier: its text, its target value and an icon with a default symbol.
 */
package com.caldazo.app.screens

internal data class AchievementTier(
    val title: String,
    val description: String,
    val targetValue: Int,
    val icon: String = "◆",
)
