/*
 * Bundles an attempt, a qwest, a stop count and a nullable current stop.
 */
package com.caldazo.app.models

data class MyQwestItem(
    val attempt: QwestAttempt,
    val qwest: Qwest,
    val totalStops: Int,
    val currentStop: QwestStop?,
)
