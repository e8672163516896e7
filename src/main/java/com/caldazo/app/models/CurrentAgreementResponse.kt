/*
 * Describes the current agreement, and Gson maps three snake_case JSON keys onto its fields
 * through SerializedName.
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

/**
 * The effective time is kept as a raw string and is never parsed here.
 */
data class CurrentAgreementResponse(
    val id: Int,
    val version: String,
    val title: String,
    @SerializedName("full_text")
    val fullText: String,
    @SerializedName("document_hash")
    val documentHash: String,
    @SerializedName("effective_at")
    val effectiveAt: String
)
