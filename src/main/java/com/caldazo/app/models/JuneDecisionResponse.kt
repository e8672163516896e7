/*
 * Holds a decision's outcome; Gson maps the JSON key created_qwest_id onto createdQwestId.
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

data class JuneDecisionResponse(
    val message: String = "",
    val status: String = "",
    @SerializedName("created_qwest_id") val createdQwestId: Int? = null,
    val published: Boolean = false
)
