/*
 * Carries the same identifier and password fields as PendingAccountResendRequest, but as a
 * separate type.
 */
package com.caldazo.app.models

data class PendingAccountStatusRequest(
    val identifier: String,
    val password: String
)
