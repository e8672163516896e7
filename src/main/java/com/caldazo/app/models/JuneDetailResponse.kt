/*
 * Bundles one proposal's queue entry with its stops, reviews and activity, an unparsed JSON
 * content tree, and three permission flags that Gson reads from snake_case keys.
 */
package com.caldazo.app.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class JuneDetailResponse(
    val proposal: JuneQueueItem,
    val content: JsonElement? = null,
    val stops: List<JuneStop> = emptyList(),
    val reviews: List<JuneReview> = emptyList(),
    val activity: List<JuneActivity> = emptyList(),
    @SerializedName("can_decide") val canDecide: Boolean = false,
    @SerializedName("can_approve") val canApprove: Boolean = false,
    @SerializedName("can_publish") val canPublish: Boolean = false
)
