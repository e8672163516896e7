/*
 * Records a qwest id and attempt id, with optional difficulty, route type and earned time.
 */
package com.caldazo.app.models

data class EarnedBadgeQwest(
    val qwestId: Int,
    val attemptId: Int,
    val difficulty: String? = null,
    val routeType: String? = null,
    val earnedAt: String? = null,
)
