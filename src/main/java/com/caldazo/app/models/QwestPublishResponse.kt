/*
 * Pairs a response message with the published Qwest it returns.
 */
package com.caldazo.app.models

data class QwestPublishResponse(
    val message: String,
    val qwest: Qwest
)
