package com.caldazo.app.models

// Request models
data class SelectStopRequest(
    val stopId: Int
)
