package com.caldazo.app.models

data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String
)
