/*
 * Describes one queue entry: its id, title, status and revision, an optional city, region and
 * country, the latest score and verdict, and any linked qwest id.
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

data class JuneQueueItem(
    val id: Int,
    val title: String = "",
    val status: String = "",
    val revision: Int = 1,
    val city: String? = null,
    @SerializedName("state_province") val stateProvince: String? = null,
    val country: String? = null,
    @SerializedName("latest_score") val latestScore: Int? = null,
    @SerializedName("latest_verdict") val latestVerdict: String? = null,
    @SerializedName("created_qwest_id") val createdQwestId: Int? = null
)
