/*
 * Request body carrying a single direction string under the key direction.
 */
package com.caldazo.app.models

data class MoveRoutePointRequest(
    val direction: String,
)
