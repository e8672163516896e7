/*
 * Integer counts with no SerializedName, so JSON keys must match these camelCase names.
 */
package com.caldazo.app.models

data class ProfileStats(
    val activeAdventures: Int,
    val completedAdventures: Int,
    val completedStops: Int,
    val rewardsClaimed: Int
)
