/*
 * Holds a user's numeric id, username and an optional email that defaults to null.
 */
package com.caldazo.app.data

data class AuthUser(
    val id: Int,
    val username: String,
    val email: String? = null
)
