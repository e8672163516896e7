/*
 * Holds one account's id, username, email and account type as immutable values.
 */
package com.caldazo.app.models

data class User(
    val id: Int,
    val username: String,
    val email: String,
    val accountType: String
)
