/*
 * Holds one review record decoded by Gson, with snake_case JSON keys mapped onto camelCase
 * properties through SerializedName.
 */
package com.caldazo.app.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class JuneReview(
    val id: Int,
    val score: Int,
    val verdict: String,
    @SerializedName("target_revision") val targetRevision: Int? = null,
    @SerializedName("rubric_scores") val rubricScores: JsonElement? = null,
    val findings: JsonElement? = null,
    @SerializedName("blocking_issues") val blockingIssues: JsonElement? = null,
    @SerializedName("model_version") val modelVersion: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
