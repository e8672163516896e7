/*
 * Holds a pending account's status as parsed by Gson, with the snake_case JSON keys mapped through
 * SerializedName.
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only message is required; all other fields may be absent.
 */
data class PendingAccountStatusResponse(
    val message: String,
    val username: String? = null,
    @SerializedName("masked_email") val maskedEmail: String? = null,
    @SerializedName("account_status") val accountStatus: String? = null,
    @SerializedName("can_resend") val canResend: Boolean = false,
    @SerializedName("can_update_email") val canUpdateEmail: Boolean = false
)
