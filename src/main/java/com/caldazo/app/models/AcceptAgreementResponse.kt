/*
 * Reply to an agreement acceptance: a message, an access token, a User and the agreement version,
 * read from snake_case JSON keys.
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

data class AcceptAgreementResponse(
    val message: String,

    @SerializedName("access_token")
    val accessToken: String,

    val user: User,

    @SerializedName("agreement_version")
    val agreementVersion: String
)
