/*
 * Immutable set of draft values whose defaults make a blank draft; estimatedMinutes and
 * requiredMidpoints are kept as strings, not numbers.
 */
package com.caldazo.app.network

data class GeneralQwestDraft(
    val title: String = "",
    val description: String = "",
    val city: String = "",
    val stateProvince: String = "",
    val country: String = "",
    val difficulty: String = "Easy",
    val estimatedMinutes: String = "60",
    val travelMode: String = "unspecified",
    val requiredMidpoints: String = "",
    val allowBtdt: Boolean = false,
    val badgeId: Int? = null,
)
