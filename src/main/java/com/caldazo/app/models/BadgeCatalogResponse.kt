/*
 * Wraps the badge catalog list, which defaults to empty when omitted in Kotlin.
 */
package com.caldazo.app.models

data class BadgeCatalogResponse(
    val badges: List<BadgeDefinition> = emptyList(),
)
