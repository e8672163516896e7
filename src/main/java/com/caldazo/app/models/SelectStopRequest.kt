/*
 * Wraps a single stop identifier as its only field.
 */
package com.caldazo.app.models

data class SelectStopRequest(
    val stopId: Int
)
