/*
 * One activity entry with an action, optional actor and outcome, and free-form JSON details.
 */
package com.caldazo.app.models

import com.google.gson.JsonElement

data class JuneActivity(
    val action: String = "",
    val actor: String? = null,
    val outcome: String? = null,
    val details: JsonElement? = null,
)
