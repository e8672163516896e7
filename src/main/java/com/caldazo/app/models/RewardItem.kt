/*
 * Pairs a reward with the attempt and qwest that earned it, plus claim state.
 */
package com.caldazo.app.models

data class RewardItem(
    val attemptId: Int,
    val qwestId: Int,
    val qwestTitle: String,
    val reward: RewardTemplate,
    val claimed: Boolean,
    val claimedAt: String?,
    val completedAt: String?
)
