/*
 * Reward record; pointValue, inventory and claimLimit may each be null.
 */
package com.caldazo.app.models

data class RewardTemplate(
    val id: Int,
    val title: String,
    val description: String?,
    val pointValue: Int?,
    val inventory: Int?,
    val claimLimit: Int?,
    val active: Boolean
)
