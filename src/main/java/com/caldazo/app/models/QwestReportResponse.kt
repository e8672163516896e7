/*
 * Filed report's record, including priority, status and an optional message.
 */
package com.caldazo.app.models

data class QwestReportResponse(
    val id: Int,
    val qwestId: Int,
    val category: String,
    val priority: String,
    val status: String,
    val message: String? = null
)
