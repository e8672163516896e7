package com.caldazo.app.models

data class RedeemBetaInvitationRequest(
    val token: String
)
