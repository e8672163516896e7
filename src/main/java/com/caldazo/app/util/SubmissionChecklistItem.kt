/*
 * One checklist row: a label, a pass flag and a message for failures.
 */
package com.caldazo.app.util

data class SubmissionChecklistItem(
    val label: String,
    val passed: Boolean,
    val errorMessage: String? = null
)
