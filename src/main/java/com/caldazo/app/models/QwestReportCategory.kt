package com.caldazo.app.models

/**
 * key is what the server receives; value is the same key, as the report form selects by it.
 */
data class QwestReportCategory(
    val key: String,
    val label: String,
) {
    val value: String get() = key
}
