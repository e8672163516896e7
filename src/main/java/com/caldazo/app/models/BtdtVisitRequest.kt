/*
 * Carries a stop id and visit date; the visit time is optional and defaults to null.
 */
package com.caldazo.app.models

data class BtdtVisitRequest(
    val stopId: Int,
    val visitedOn: String,
    val visitedTime: String? = null
)
