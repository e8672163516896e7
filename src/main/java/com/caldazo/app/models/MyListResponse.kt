package com.caldazo.app.models

// ── My Qwests -----------------------------------------------------

data class MyListResponse(
    val qwests: List<Qwest> = emptyList(),
)
