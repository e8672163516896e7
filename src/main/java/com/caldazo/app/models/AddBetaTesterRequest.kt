package com.caldazo.app.models

data class AddBetaTesterRequest(
    val username: String
)
