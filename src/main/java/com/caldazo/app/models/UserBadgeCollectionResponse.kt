/*
 * Wraps a list of user badges, which is empty when none is given.
 */
package com.caldazo.app.models

data class UserBadgeCollectionResponse(
    val badges: List<UserBadge> = emptyList()
)
