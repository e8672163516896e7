/*
 * Pairs identifier and password with a new email, serialized under key new_email.
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

data class PendingAccountUpdateEmailRequest(
    val identifier: String,
    val password: String,
    @SerializedName("new_email") val newEmail: String
)
