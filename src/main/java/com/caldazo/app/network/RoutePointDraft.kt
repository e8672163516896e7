/*
 * Holds one route point's editable fields as strings, with default radius and points values.
 */
package com.caldazo.app.network

data class RoutePointDraft(
    val title: String = "",
    val description: String = "",
    val story: String = "",
    val latitude: String = "",
    val longitude: String = "",
    val radius: String = "150",
    val points: String = "10",
    val isRequired: Boolean = true,
)
