/*
 * Gson reads these fields by name; only canSelfPublishQwests is remapped, while account_type keeps
 * its snake_case key.
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

data class ProfileUser(
    val id: Int,
    val username: String,
    val email: String,
    val account_type: String,
    @SerializedName("can_self_publish_qwests")
    val canSelfPublishQwests: Boolean = false
)
