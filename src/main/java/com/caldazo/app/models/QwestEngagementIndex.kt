/*
 * Lists saved and favorited qwest IDs, each defaulting to an empty list.
 */
package com.caldazo.app.models

data class QwestEngagementIndex(
    val savedQwestIds: List<Int> = emptyList(),
    val favoritedQwestIds: List<Int> = emptyList(),
)
