/*
 * Bundles an identifier, a reset code and the replacement password into one request.
 */
package com.caldazo.app.models

data class PasswordResetConfirmRequest(
    val identifier: String,
    val code: String,
    val new_password: String
)
