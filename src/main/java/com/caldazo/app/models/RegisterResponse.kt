/*
 * Carries a registration reply, read through Gson, with a message or error, the user and email
 * verification details.
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

/**
 * Missing flags default to false.
 */
data class RegisterResponse(
    val message: String? = null,
    val error: String? = null,
    val user: User? = null,
    @SerializedName("email_verification_required") val emailVerificationRequired: Boolean = false,
    @SerializedName("email_sent") val emailSent: Boolean = false,
    @SerializedName("verification_url") val verificationUrl: String? = null
)
