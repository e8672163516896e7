package com.caldazo.app.models

/**
 * identifier is the username or the email address.
 */
data class PasswordResetRequest(
    val identifier: String
)
