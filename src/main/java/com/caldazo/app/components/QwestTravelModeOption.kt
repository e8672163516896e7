/*
 * Holds one travel mode choice: its value, display label and point rate, kept as text.
 */
package com.caldazo.app.components

data class QwestTravelModeOption(
    val value: String,
    val label: String,
    val pointRate: String,
)
