package com.caldazo.app.models

data class LoginRequest(
    val username: String,
    val password: String
)
