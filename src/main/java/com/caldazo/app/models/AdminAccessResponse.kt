/*
 * Describes a user's admin access. Every parameter has a default, so an absent key leaves
 * hasAccess and isSystemAdmin false and organizations empty.
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

data class AdminAccessResponse(
    @SerializedName("has_access") val hasAccess: Boolean = false,
    @SerializedName("is_system_admin") val isSystemAdmin: Boolean = false,
    @SerializedName("organizations") val organizations: List<AdminOrganization> = emptyList()
)
