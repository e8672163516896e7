/*
 * Holds the result of a reward claim, where every field is optional and has a default.
 */
package com.caldazo.app.models

data class ClaimRewardResponse(
    val message: String? = null,
    val attempt: QwestAttempt? = null,
    val reward: RewardTemplate? = null,
    val alreadyClaimed: Boolean = false
)
