/*
 * Pairs an account identifier with its password; the shape matches PendingAccountStatusRequest
 * field for field.
 */
package com.caldazo.app.models

data class PendingAccountResendRequest(
    val identifier: String,
    val password: String
)
