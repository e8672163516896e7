package com.caldazo.app.models

// Response models
data class StoreCreditBalanceResponse(
    val balance: Int
)
