/*
 * Stop fields are read under their own names, and every one may be absent or null.
 */
package com.caldazo.app.models

data class JuneStop(
    val title: String? = null,
    val pointType: String? = null,
    val description: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val isRequired: Boolean? = null,
)
