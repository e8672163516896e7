/*
 * Pairs a badge definition with one user's progress on it: count, level, difficulty, timestamps,
 * route types and earned qwests.
 */
package com.caldazo.app.models

/**
 * Only badge lacks a default, so an instance can be built from it alone.
 */
data class UserBadge(
    val badge: BadgeDefinition,
    val distinctQwestCount: Int = 0,
    val level: Int = 0,
    val romanLevel: String = "",
    val highestDifficulty: String? = null,
    val firstEarnedAt: String? = null,
    val lastEarnedAt: String? = null,
    val routeTypes: List<String> = emptyList(),
    val earnedQwests: List<EarnedBadgeQwest> = emptyList()
)
