package com.caldazo.app.models

data class EmailVerificationResendRequest(
    val email: String
)
