/*
 * Report body: a category string plus optional free-text details.
 */
package com.caldazo.app.models

data class QwestReportRequest(
    val category: String,
    val details: String? = null
)
