/*
 * Immutable snapshot of one qwest's save and favorite flags, favorite count and optional message.
 */
package com.caldazo.app.models

data class QwestEngagementState(
    val qwestId: Int,
    val isSavedByCurrentUser: Boolean = false,
    val isFavoritedByCurrentUser: Boolean = false,
    val favoriteCount: Int = 0,
    val message: String? = null
)
