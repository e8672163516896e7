/*
 * Carries the result of a qwest badge check, covering eligibility, award status, the badge and
 * level details.
 */
package com.caldazo.app.models

/**
 * With all defaults, the result is ineligible and unawarded at level zero.
 */
data class QwestBadgeResult(
    val eligible: Boolean = false,
    val awarded: Boolean = false,
    val alreadyEarnedForQwest: Boolean = false,
    val ineligibleReason: String? = null,
    val badge: BadgeDefinition? = null,
    val distinctQwestCount: Int = 0,
    val level: Int = 0,
    val romanLevel: String = "",
    val highestDifficulty: String? = null,
    val difficulty: String? = null,
    val routeType: String? = null,
)
