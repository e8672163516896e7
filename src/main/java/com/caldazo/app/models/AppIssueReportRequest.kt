/*
 * Request body for reporting an app issue. Category, summary and details are required, platform
 * defaults to "android", and the version and device fields default to null.
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

data class AppIssueReportRequest(
    val category: String,
    val summary: String,
    val details: String,
    val platform: String = "android",
    @SerializedName("app_version") val appVersion: String? = null,
    @SerializedName("build_number") val buildNumber: String? = null,
    @SerializedName("os_version") val osVersion: String? = null,
    @SerializedName("device_model") val deviceModel: String? = null
)
