package com.caldazo.app.models

data class CheckInRequest(
    val latitude: Double,
    val longitude: Double
)
