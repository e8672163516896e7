/*
 * One beta-tester badge: title, target count, icon and unlocked flag.
 */
package com.caldazo.app.models

data class BetaTesterBadge(
    val title: String,
    val target: Int,
    val icon: String,
    val unlocked: Boolean,
)
