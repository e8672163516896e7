package com.caldazo.app.models

data class DeleteAccountResponse(
    val message: String? = null,
)
