/*
 * Request body describing one route point to create, with its location, radius and text.
 */
package com.caldazo.app.models

/**
 * Points defaults to 10 and hint may be left out.
 */
data class CreateRoutePointRequest(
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
