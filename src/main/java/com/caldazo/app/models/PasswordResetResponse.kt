package com.caldazo.app.models

/**
 * Answers both the code request and its confirmation.
 */
data class PasswordResetResponse(
    val message: String? = null,
    val error: String? = null,
)
