/*
 * Gson reads the JSON key access_token into accessToken, and a missing user stays null.
 */
package com.caldazo.app.data

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("access_token") val accessToken: String,
    val user: AuthUser? = null
)
