/*
 * Holds a message and optional account details; SerializedName binds maskedEmail, accountStatus
 * and verificationUrl to the snake_case JSON keys masked_email, account_status and
 * verification_url.
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

data class PendingAccountActionResponse(
    val message: String,
    val username: String? = null,
    @SerializedName("masked_email") val maskedEmail: String? = null,
    @SerializedName("account_status") val accountStatus: String? = null,
    @SerializedName("verification_url") val verificationUrl: String? = null
)
