/*
 * Named coordinate pair; description and notes default to null when omitted.
 */
package com.caldazo.app.models

data class SavedLocation(
    val id: Int,
    val name: String,
    val description: String? = null,
    val latitude: Double,
    val longitude: Double,
    val notes: String? = null
)
