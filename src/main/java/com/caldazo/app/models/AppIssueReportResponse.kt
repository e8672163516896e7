/*
 * Gson-parsed reply to an issue report, reading JSON key report_id into reportId.
 */
package com.caldazo.app.models

import com.google.gson.annotations.SerializedName

data class AppIssueReportResponse(
    val message: String,
    @SerializedName("report_id") val reportId: Int,
    val status: String,
)
