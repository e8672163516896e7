/*
 * Links a user to a qwest as a beta tester and records who added them.
 */
package com.caldazo.app.models

data class QwestBetaTester(
    val id: Int,
    val qwestId: Int,
    val userId: Int,
    val username: String? = null,
    val addedByUserId: Int,
    val createdAt: String? = null,
)
