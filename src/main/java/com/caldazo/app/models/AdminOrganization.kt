/*
 * Holds an organization's id and name together with the role, a plain string, held there.
 */
package com.caldazo.app.models

data class AdminOrganization(
    val id: Int,
    val name: String,
    val role: String
)
