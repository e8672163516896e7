/*
 * Groups a profile's user details with its stats in one object.
 */
package com.caldazo.app.models

data class ProfileResponse(
    val user: ProfileUser,
    val stats: ProfileStats
)
