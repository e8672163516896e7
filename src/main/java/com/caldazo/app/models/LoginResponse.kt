/*
 * Login reply read by Gson, with snake_case keys mapped onto camelCase properties.
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val message: String? = null,
    @SerializedName("access_token") val accessToken: String? = null,
    val user: User? = null,
    @SerializedName("agreement_required") val agreementRequired: Boolean = false,
    @SerializedName("agreement_token") val agreementToken: String? = null,
    @SerializedName("agreement_version") val agreementVersion: String? = null,
    @SerializedName("account_status") val accountStatus: String? = null,
)
