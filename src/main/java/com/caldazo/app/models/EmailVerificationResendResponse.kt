/*
 * Reply to a verification resend; Gson maps the verification_url key onto verificationUrl, and
 * every field may be null.
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

data class EmailVerificationResendResponse(
    val message: String? = null,
    val error: String? = null,
    @SerializedName("verification_url")
    val verificationUrl: String? = null,
)
