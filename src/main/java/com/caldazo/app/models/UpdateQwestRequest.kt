/*
 * Bundles the editable fields; every string and estimatedMinutes must always be supplied.
 */
package com.caldazo.app.models

data class UpdateQwestRequest(
    val title: String,
    val description: String,
    val city: String,
    val stateProvince: String,
    val country: String,
    val difficulty: String,
    val estimatedMinutes: Int,
    val travelMode: String,
    val requiredMidpoints: Int? = null,
    val allowBtdt: Boolean = false,
    val badgeId: Int? = null
)
