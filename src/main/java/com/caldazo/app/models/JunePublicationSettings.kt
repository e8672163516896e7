/*
 * Wraps a single auto-publish flag, which Gson reads from the auto_publish key.
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

data class JunePublicationSettings(
    @SerializedName("auto_publish") val autoPublish: Boolean = false
)
