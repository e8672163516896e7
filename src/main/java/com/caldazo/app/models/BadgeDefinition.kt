/*
 * One catalog badge; in Kotlin, omitted fields default to an active, free, system activity badge
 * with a walking icon and sort order 0.
 */
package com.caldazo.app.models

data class BadgeDefinition(
    val id: Int,
    val slug: String,
    val name: String,
    val description: String = "",
    val category: String = "activity",
    val iconKey: String = "walking",
    val artworkUrl: String? = null,
    val sourceType: String = "system",
    val isPremium: Boolean = false,
    val active: Boolean = true,
    val sortOrder: Int = 0,
)
