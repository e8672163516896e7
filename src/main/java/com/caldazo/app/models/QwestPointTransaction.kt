/*
 * One point transaction whose qwest, attempt, description and creation fields may be null.
 */
package com.caldazo.app.models

data class QwestPointTransaction(
    val id: Int,
    val qwestId: Int?,
    val attemptId: Int?,
    val type: String,
    val wholePoints: Int,
    val description: String?,
    val createdAt: String?
)
