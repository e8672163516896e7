/*
 * Turns each app action into one call on the shared RetrofitClient.qwestApi: it wraps arguments
 * into request models and returns the parsed response models as they come back. Login is the only
 * method that changes shared state, storing any returned access token in AuthTokenStore.
 * submitAppIssue and deleteAccount get raw Retrofit Response wrappers and turn a failed status or
 * an empty body into an IllegalStateException, using the server's JSON "error" text when it has
 * any. The other methods catch nothing, so anything thrown by the API call reaches the caller
 * unchanged.
 */
package com.caldazo.app.repository

import com.caldazo.app.models.AppIssueReportRequest
import com.caldazo.app.models.AppIssueReportResponse
import com.caldazo.app.models.BadgeCatalogResponse
import com.caldazo.app.models.BtdtVisitRequest
import com.caldazo.app.models.BtdtVisitResponse
import com.caldazo.app.models.CheckInRequest
import com.caldazo.app.models.CheckInResponse
import com.caldazo.app.models.ClaimRewardResponse
import com.caldazo.app.models.DeleteAccountRequest
import com.caldazo.app.models.DeleteAccountResponse
import com.caldazo.app.models.LoginRequest
import com.caldazo.app.models.LoginResponse
import com.caldazo.app.models.MyListResponse
import com.caldazo.app.models.MyQwestItem
import com.caldazo.app.models.ProfileResponse
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestAttempt
import com.caldazo.app.models.QwestEngagementIndex
import com.caldazo.app.models.QwestEngagementState
import com.caldazo.app.models.QwestPointBalance
import com.caldazo.app.models.QwestPointHistory
import com.caldazo.app.models.QwestReportRequest
import com.caldazo.app.models.QwestReportResponse
import com.caldazo.app.models.QwestStop
import com.caldazo.app.models.RewardItem
import com.caldazo.app.models.SelectStopRequest
import com.caldazo.app.models.UserBadgeCollectionResponse
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.network.RetrofitClient
import org.json.JSONObject

/**
 * Has no fields, so every instance forwards to the same RetrofitClient.qwestApi and calls can be
 * made in any order.
 */
class QwestRepository {

    /**
     * Sends the credentials as a LoginRequest and returns the server's LoginResponse whether or
     * not it holds a token.
     */
    suspend fun login(username: String, password: String): LoginResponse {
        val response = RetrofitClient.qwestApi.login(
            LoginRequest(
                username = username,
                password = password
            )
        )

        // A null accessToken skips setToken, so any token already in AuthTokenStore stays in
        // place.
        response.accessToken?.let { token ->
            AuthTokenStore.setToken(token)
        }

        return response
    }

    suspend fun getQwests(): List<Qwest> {
        return RetrofitClient.qwestApi.getQwests()
    }

    /**
     * The radius is whole miles, and all three values are passed in the order given.
     */
    suspend fun getNearbyQwests(
        latitude: Double,
        longitude: Double,
        radiusMiles: Int
    ): List<Qwest> {
        return RetrofitClient.qwestApi.getNearbyQwests(
            latitude,
            longitude,
            radiusMiles
        )
    }

    /**
     * A null details value is put into the QwestReportRequest as null, not as an empty string.
     */
    suspend fun reportQwest(
        qwestId: Int,
        category: String,
        details: String?
    ): QwestReportResponse {
        return RetrofitClient.qwestApi.reportQwest(
            qwestId,
            QwestReportRequest(
                category = category,
                details = details
            )
        )
    }

    /**
     * Returns the QwestAttempt the server sends back after the stop is recorded as selected.
     */
    suspend fun selectStop(
        attemptId: Int,
        stopId: Int
    ): QwestAttempt {
        return RetrofitClient.qwestApi.selectStop(
            attemptId,
            SelectStopRequest(stopId)
        )
    }

    /**
     * Sends only the attempt id and returns the attempt as the server reports it afterwards.
     */
    suspend fun clearSelectedStop(
        attemptId: Int
    ): QwestAttempt {
        return RetrofitClient.qwestApi.clearSelectedStop(attemptId)
    }

    /**
     * The server returns the list of stops, and it is passed back without sorting or filtering.
     */
    suspend fun getQwestStops(
        qwestId: Int
    ): List<QwestStop> {
        return RetrofitClient.qwestApi.getQwestStops(qwestId)
    }

    suspend fun startQwest(
        qwestId: Int
    ): QwestAttempt {
        return RetrofitClient.qwestApi.startQwest(qwestId)
    }

    suspend fun restartQwest(
        qwestId: Int
    ): QwestAttempt {
        return RetrofitClient.qwestApi.restartQwest(qwestId)
    }

    suspend fun getAttempt(
        attemptId: Int
    ): QwestAttempt {
        return RetrofitClient.qwestApi.getAttempt(attemptId)
    }

    suspend fun getMyQwests(): List<MyQwestItem> {
        return RetrofitClient.qwestApi.getMyQwests()
    }

    suspend fun getMyList(): MyListResponse {
        return RetrofitClient.qwestApi.getMyList()
    }

    suspend fun getQwestEngagementIndex(): QwestEngagementIndex {
        return RetrofitClient.qwestApi.getQwestEngagementIndex()
    }

    /**
     * The save and favorite calls below each return a QwestEngagementState, so the caller can
     * replace its copy rather than guess the result.
     */
    suspend fun getQwestEngagement(qwestId: Int): QwestEngagementState {
        return RetrofitClient.qwestApi.getQwestEngagement(qwestId)
    }

    suspend fun saveQwest(qwestId: Int): QwestEngagementState {
        return RetrofitClient.qwestApi.saveQwest(qwestId)
    }

    suspend fun unsaveQwest(qwestId: Int): QwestEngagementState {
        return RetrofitClient.qwestApi.unsaveQwest(qwestId)
    }

    suspend fun favoriteQwest(qwestId: Int): QwestEngagementState {
        return RetrofitClient.qwestApi.favoriteQwest(qwestId)
    }

    suspend fun unfavoriteQwest(qwestId: Int): QwestEngagementState {
        return RetrofitClient.qwestApi.unfavoriteQwest(qwestId)
    }

    suspend fun getRewards(): List<RewardItem> {
        return RetrofitClient.qwestApi.getRewards()
    }

    suspend fun getProfile(): ProfileResponse {
        return RetrofitClient.qwestApi.getProfile()
    }

    /**
     * Null category, summary and details become empty strings through orEmpty. The four version
     * and device values are passed on as they are, nulls included, and the platform is always the
     * literal "android".
     */
    suspend fun submitAppIssue(
        category: String?,
        summary: String?,
        details: String?,
        appVersion: String?,
        buildNumber: String?,
        osVersion: String?,
        deviceModel: String?
    ): AppIssueReportResponse {
        val response = RetrofitClient.qwestApi.submitAppIssue(
            AppIssueReportRequest(
                category.orEmpty(),
                summary.orEmpty(),
                details.orEmpty(),
                "android",
                appVersion,
                buildNumber,
                osVersion,
                deviceModel
            )
        )

        // A success status with no body still throws, so the caller never gets a null response.
        if (response.isSuccessful) {
            return response.body()
                ?: throw IllegalStateException("Problem report submitted but the server returned no response.")
        }

        // Prefer the server's "error" message from the JSON error body when present
        val message = response.errorBody()?.string()
            ?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
            ?.takeIf { it.isNotBlank() }
            ?: "Unable to submit problem report."
        // Example: an error body of {"error":"Too many reports"} throws with "Too many reports". A
        // body that is not JSON makes JSONObject fail inside runCatching, which gives null. A
        // missing or empty "error" key makes optString return a blank string. In both of the last
        // two cases the fallback text is used.
        throw IllegalStateException(message)
    }

    suspend fun getBadgeCatalog(): BadgeCatalogResponse {
        return RetrofitClient.qwestApi.getBadgeCatalog()
    }

    suspend fun getProfileBadges(): UserBadgeCollectionResponse {
        return RetrofitClient.qwestApi.getProfileBadges()
    }

    suspend fun getQwestPointBalance(): QwestPointBalance {
        return RetrofitClient.qwestApi.getQwestPointBalance()
    }

    suspend fun getQwestPointHistory(): QwestPointHistory {
        return RetrofitClient.qwestApi.getQwestPointHistory()
    }

    suspend fun claimReward(
        attemptId: Int
    ): ClaimRewardResponse {
        return RetrofitClient.qwestApi.claimReward(attemptId)
    }

    /**
     * The coordinates go in a CheckInRequest body, and the attempt id is passed separately.
     */
    suspend fun checkIn(
        attemptId: Int,
        latitude: Double,
        longitude: Double
    ): CheckInResponse {
        return RetrofitClient.qwestApi.checkIn(
            attemptId,
            CheckInRequest(
                latitude,
                longitude
            )
        )
    }

    /**
     * visitedOn is sent unchanged, while a blank or whitespace-only visitedTime such as " " is
     * sent as null.
     */
    suspend fun recordBtdtVisit(
        attemptId: Int,
        stopId: Int,
        visitedOn: String,
        visitedTime: String?
    ): BtdtVisitResponse {
        return RetrofitClient.qwestApi.recordBtdtVisit(
            attemptId,
            BtdtVisitRequest(
                stopId,
                visitedOn,
                visitedTime?.takeIf { it.isNotBlank() }
            )
        )
    }

    suspend fun finishOpenCollection(
        attemptId: Int
    ): QwestAttempt {
        return RetrofitClient.qwestApi.finishOpenCollection(attemptId)
    }

    /**
     * Besides the password, the request carries the literal confirmation word "DELETE".
     */
    suspend fun deleteAccount(password: String): DeleteAccountResponse {
        val response = RetrofitClient.qwestApi.deleteAccount(
            DeleteAccountRequest(
                password,
                "DELETE"
            )
        )

        // Handles errors the same way as submitAppIssue: a success status with no body throws
        // instead of returning null.
        if (response.isSuccessful) {
            return response.body()
                ?: throw IllegalStateException("Account deletion completed but the server returned no response.")
        }

        // Prefer the server's "error" message from the JSON error body when present
        val message = response.errorBody()?.string()
            ?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
            ?.takeIf { it.isNotBlank() }
            ?: "Unable to delete account."
        // The message comes from errorBody().string(), read once here, and falls back to "Unable
        // to delete account." when there is no usable "error" text.
        throw IllegalStateException(message)
    }
}
