/*
 * Request body for accepting an agreement, pairing its token with four consent flags. Gson writes
 * the properties under the snake_case keys given, and platform defaults to "android".
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

data class AcceptAgreementRequest(
    @SerializedName("agreement_token")
    val agreementToken: String,

    val platform: String = "android",

    @SerializedName("terms_accepted")
    val termsAccepted: Boolean,

    @SerializedName("privacy_accepted")
    val privacyAccepted: Boolean,

    @SerializedName("risk_accepted")
    val riskAccepted: Boolean,

    @SerializedName("updates_acknowledged")
    val updatesAcknowledged: Boolean
)
