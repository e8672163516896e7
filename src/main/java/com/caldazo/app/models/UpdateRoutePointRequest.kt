/*
 * Describes one route point; type, coordinates and radius are required, description and story
 * nullable.
 */
package com.caldazo.app.models

data class UpdateRoutePointRequest(
    val pointType: String,
    val isRequired: Boolean,
    val title: String,
    val description: String?,
    val story: String?,
    val latitude: Double,
    val longitude: Double,
    val radius: Int,
    val points: Int = 10,
    val hint: String? = null
)
