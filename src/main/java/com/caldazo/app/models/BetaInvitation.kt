/*
 * Beta invite token and link, with an optional creator email and a 30-day default expiry.
 */
package com.caldazo.app.models

data class BetaInvitation(
    val token: String,
    val inviteUrl: String,
    val creatorEmail: String? = null,
    val expiresInDays: Int = 30,
)
