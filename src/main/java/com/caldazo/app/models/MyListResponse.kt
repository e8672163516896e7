/*
 * Wraps the qwests list, which starts empty when no list is given.
 */
package com.caldazo.app.models

data class MyListResponse(
    val qwests: List<Qwest> = emptyList(),
)
