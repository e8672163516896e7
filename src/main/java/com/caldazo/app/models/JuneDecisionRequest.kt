/*
 * Pairs a decision action string with free-text notes in one payload.
 */
package com.caldazo.app.models

data class JuneDecisionRequest(
    val action: String,
    val notes: String
)
