/*
 * Declares the Retrofit interface the app uses to reach its backend: registration and account
 * recovery, login, store billing, agreements, profile and points, browsing and playing qwests, the
 * qwest builder, beta testing, mobile admin review, and engagement flags. Retrofit builds the
 * implementation at runtime, and each suspend method becomes one HTTP call run on a coroutine.
 * Methods that return Response<T> give the caller the HTTP status to inspect. Methods that return
 * a bare type throw HttpException on a non-2xx status instead. Play calls are keyed by an
 * attemptId path value, while browse, builder and engagement calls are keyed by a qwest id.
 */
package com.caldazo.app.network

import com.caldazo.app.models.AcceptAgreementRequest
import com.caldazo.app.models.AcceptAgreementResponse
import com.caldazo.app.models.AddBetaTesterRequest
import com.caldazo.app.models.AdminAccessResponse
import com.caldazo.app.models.AppIssueReportRequest
import com.caldazo.app.models.AppIssueReportResponse
import com.caldazo.app.models.BadgeCatalogResponse
import com.caldazo.app.models.BetaInvitation
import com.caldazo.app.models.BetaTesterStats
import com.caldazo.app.models.BranchingRuleRequest
import com.caldazo.app.models.BtdtVisitRequest
import com.caldazo.app.models.BtdtVisitResponse
import com.caldazo.app.models.CheckInRequest
import com.caldazo.app.models.CheckInResponse
import com.caldazo.app.models.ClaimRewardResponse
import com.caldazo.app.models.CreateRoutePointRequest
import com.caldazo.app.models.CurrentAgreementResponse
import com.caldazo.app.models.DeleteAccountRequest
import com.caldazo.app.models.DeleteAccountResponse
import com.caldazo.app.models.EmailVerificationResendRequest
import com.caldazo.app.models.EmailVerificationResendResponse
import com.caldazo.app.models.GoogleBillingCompleteRequest
import com.caldazo.app.models.GoogleBillingCompleteResponse
import com.caldazo.app.models.GoogleBillingConfigResponse
import com.caldazo.app.models.JuneDecisionRequest
import com.caldazo.app.models.JuneDecisionResponse
import com.caldazo.app.models.JuneDetailResponse
import com.caldazo.app.models.JunePublicationSettings
import com.caldazo.app.models.JuneQueueResponse
import com.caldazo.app.models.LoginRequest
import com.caldazo.app.models.LoginResponse
import com.caldazo.app.models.MoveRoutePointRequest
import com.caldazo.app.models.MyListResponse
import com.caldazo.app.models.MyQwestItem
import com.caldazo.app.models.NewQwestRequest
import com.caldazo.app.models.PasswordResetConfirmRequest
import com.caldazo.app.models.PasswordResetRequest
import com.caldazo.app.models.PasswordResetResponse
import com.caldazo.app.models.PendingAccountActionResponse
import com.caldazo.app.models.PendingAccountResendRequest
import com.caldazo.app.models.PendingAccountStatusRequest
import com.caldazo.app.models.PendingAccountStatusResponse
import com.caldazo.app.models.PendingAccountUpdateEmailRequest
import com.caldazo.app.models.ProfileResponse
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestAttempt
import com.caldazo.app.models.QwestBetaTester
import com.caldazo.app.models.QwestEngagementIndex
import com.caldazo.app.models.QwestEngagementState
import com.caldazo.app.models.QwestPointBalance
import com.caldazo.app.models.QwestPointHistory
import com.caldazo.app.models.QwestPublishResponse
import com.caldazo.app.models.QwestReportRequest
import com.caldazo.app.models.QwestReportResponse
import com.caldazo.app.models.QwestStop
import com.caldazo.app.models.RedeemBetaInvitationRequest
import com.caldazo.app.models.RegisterRequest
import com.caldazo.app.models.RegisterResponse
import com.caldazo.app.models.RewardItem
import com.caldazo.app.models.SavedLocation
import com.caldazo.app.models.SelectStopRequest
import com.caldazo.app.models.StoreCreditBalanceResponse
import com.caldazo.app.models.UpdateQwestRequest
import com.caldazo.app.models.UpdateRoutePointRequest
import com.caldazo.app.models.UserBadgeCollectionResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit's create() supplies the implementation. None of these relative paths starts with a
 * slash, so each is appended to the base URL's path rather than replacing it.
 */
interface QwestApi {
    /**
     * Wrapped in Response so a rejected registration comes back as a status and error body for the
     * caller to read, rather than as a thrown exception.
     */
    @POST("api/register")
    suspend fun register(@Body request: RegisterRequest): Response<RegisterResponse>

    /**
     * Uses POST even though it only reads status, so the identifying fields travel in the JSON
     * body instead of the URL query string.
     */
    @POST("api/registration/pending/status")
    suspend fun getPendingAccountStatus(@Body request: PendingAccountStatusRequest): Response<PendingAccountStatusResponse>

    @POST("api/registration/pending/resend")
    suspend fun resendPendingAccountVerification(@Body request: PendingAccountResendRequest): Response<PendingAccountActionResponse>

    /**
     * Shares PendingAccountActionResponse with the resend call, so callers can handle both
     * pending-account actions with the same result shape.
     */
    @POST("api/registration/pending/update-email")
    suspend fun updatePendingAccountEmail(@Body request: PendingAccountUpdateEmailRequest): Response<PendingAccountActionResponse>

    @POST("api/email-verification/resend")
    suspend fun resendEmailVerification(@Body request: EmailVerificationResendRequest): Response<EmailVerificationResendResponse>

    /**
     * Requesting a reset and confirming it both return PasswordResetResponse. The request call is
     * meant to come first, and the confirm body carries whatever that step produced.
     */
    @POST("api/password-reset/request")
    suspend fun requestPasswordReset(@Body request: PasswordResetRequest): Response<PasswordResetResponse>

    @POST("api/password-reset/confirm")
    suspend fun confirmPasswordReset(@Body request: PasswordResetConfirmRequest): Response<PasswordResetResponse>

    /**
     * Unlike register, this returns LoginResponse directly. Bad credentials or a server error
     * therefore surface as an HttpException that the caller must catch, not as a Response with a
     * status.
     */
    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @GET("api/store/balance")
    suspend fun getStoreCreditBalance(): Response<StoreCreditBalanceResponse>

    @GET("api/store/billing/google/config")
    suspend fun getGoogleBillingConfig(): Response<GoogleBillingConfigResponse>

    /**
     * This is the only method here that takes the Authorization header as a parameter. Retrofit
     * sends the string exactly as given, so the caller must include any scheme prefix itself.
     */
    @POST("api/store/billing/google/complete")
    suspend fun completeGoogleBilling(
        @Header("Authorization") authorization: String,
        @Body request: GoogleBillingCompleteRequest,
    ): Response<GoogleBillingCompleteResponse>

    @POST("api/agreements/accept")
    suspend fun acceptAgreement(
        @Body request: AcceptAgreementRequest,
    ): Response<AcceptAgreementResponse>

    /**
     * Retrofit URL-encodes the token into the agreement_token query parameter.
     */
    @GET("api/agreements/current")
    suspend fun getCurrentAgreement(
        @Query("agreement_token") agreementToken: String,
    ): Response<CurrentAgreementResponse>

    /**
     * A bare return type, so any non-2xx status throws rather than producing a null or empty
     * profile.
     */
    @GET("api/profile")
    suspend fun getProfile(): ProfileResponse

    @GET("api/profile/badges")
    suspend fun getProfileBadges(): UserBadgeCollectionResponse

    @POST("api/profile/delete-account")
    suspend fun deleteAccount(@Body request: DeleteAccountRequest): Response<DeleteAccountResponse>

    @POST("api/app-issues")
    suspend fun submitAppIssue(@Body request: AppIssueReportRequest): Response<AppIssueReportResponse>

    @GET("api/qwest-points")
    suspend fun getQwestPointBalance(): QwestPointBalance

    @GET("api/qwest-points/history")
    suspend fun getQwestPointHistory(): QwestPointHistory

    @GET("api/badges")
    suspend fun getBadgeCatalog(): BadgeCatalogResponse

    /**
     * radiusMiles is an Int, so fractional radii cannot be requested. Latitude and longitude are
     * sent as the decimal string form of each Double.
     */
    @GET("api/qwests/nearby")
    suspend fun getNearbyQwests(
        @Query("lat") latitude: Double,
        @Query("lon") longitude: Double,
        @Query("radiusMiles") radiusMiles: Int,
    ): List<Qwest>

    @GET("api/quests")
    suspend fun getQwests(): List<Qwest>

    @GET("api/my-qwests")
    suspend fun getMyQwests(): List<MyQwestItem>

    @GET("api/my-list")
    suspend fun getMyList(): MyListResponse

    @GET("api/rewards")
    suspend fun getRewards(): List<RewardItem>

    @GET("api/my-locations")
    suspend fun getSavedLocations(): List<SavedLocation>

    @GET("api/qwest-builder/qwests")
    suspend fun getBuilderQwests(): List<Qwest>

    @GET("api/qwest-builder/qwests/archived")
    suspend fun getArchivedBuilderQwests(): List<Qwest>

    /**
     * Fetches one qwest owned by the builder. It throws on a missing id rather than returning
     * null, because the return type is non-nullable.
     */
    @GET("api/qwest-builder/qwests/{id}")
    suspend fun getBuilderQwest(@Path("id") qwestId: Int): Qwest

    @GET("api/admin/mobile/access")
    suspend fun getMobileAdminAccess(): AdminAccessResponse

    @GET("api/admin/mobile/june-publication-settings")
    suspend fun getJunePublicationSettings(): JunePublicationSettings

    /**
     * PUT replaces the settings with the whole object sent. The settings echoed back are what the
     * server stored, and callers can adopt them in place of their local copy.
     */
    @PUT("api/admin/mobile/june-publication-settings")
    suspend fun updateJunePublicationSettings(@Body settings: JunePublicationSettings): JunePublicationSettings

    /**
     * Kotlin defaults give page 1 and no status filter. Retrofit omits a query parameter whose
     * value is null, so a call without status sends only page.
     */
    @GET("api/admin/mobile/june-qwests")
    suspend fun getMobileJuneQueue(
        @Query("page") page: Int = 1,
        @Query("status") status: String? = null,
    ): JuneQueueResponse

    @GET("api/admin/mobile/june-qwests/{id}")
    suspend fun getMobileJuneDetail(@Path("id") id: Int): JuneDetailResponse

    /**
     * Posts the admin's decision for one queued qwest. The response uses the same
     * JuneDecisionResponse type as the publish call below.
     */
    @POST("api/admin/mobile/june-qwests/{id}/decision")
    suspend fun postMobileJuneDecision(
        @Path("id") id: Int,
        @Body body: JuneDecisionRequest,
    ): JuneDecisionResponse

    /**
     * Takes no body: the path id alone selects the qwest to publish.
     */
    @POST("api/admin/mobile/june-qwests/{id}/publish")
    suspend fun publishJuneQwest(@Path("id") id: Int): JuneDecisionResponse

    /**
     * Lives under api/qwests rather than the builder paths, so any viewer of a qwest can use it,
     * not only its builder.
     */
    @POST("api/qwests/{qwestId}/reports")
    suspend fun reportQwest(
        @Path("qwestId") qwestId: Int,
        @Body request: QwestReportRequest,
    ): QwestReportResponse

    @GET("api/qwests/{id}/stops")
    suspend fun getQwestStops(@Path("id") qwestId: Int): List<QwestStop>

    /**
     * Start and restart both return a QwestAttempt, and the play calls below address it by its
     * attempt id.
     */
    @POST("api/qwests/{id}/start")
    suspend fun startQwest(@Path("id") qwestId: Int): QwestAttempt

    @POST("api/qwests/{id}/restart")
    suspend fun restartQwest(@Path("id") qwestId: Int): QwestAttempt

    @GET("api/attempts/{attemptId}")
    suspend fun getAttempt(@Path("attemptId") attemptId: Int): QwestAttempt

    /**
     * Clearing the selection returns the updated attempt, so callers get the new state without a
     * follow-up getAttempt.
     */
    @DELETE("api/attempts/{attemptId}/selected-stop")
    suspend fun clearSelectedStop(@Path("attemptId") attemptId: Int): QwestAttempt

    /**
     * Sets which stop the attempt is heading to. clearSelectedStop above undoes this on the same
     * attempt.
     */
    @POST("api/attempts/{attemptId}/select-stop")
    suspend fun selectStop(
        @Path("attemptId") attemptId: Int,
        @Body request: SelectStopRequest
    ): QwestAttempt

    /**
     * Returns CheckInResponse rather than a QwestAttempt, so callers that need the attempt's
     * updated state must read it from that response or refetch it.
     */
    @POST("api/attempts/{attemptId}/checkin")
    suspend fun checkIn(
        @Path("attemptId") attemptId: Int,
        @Body request: CheckInRequest
    ): CheckInResponse

    @POST("api/attempts/{attemptId}/btdt")
    suspend fun recordBtdtVisit(
        @Path("attemptId") attemptId: Int,
        @Body request: BtdtVisitRequest
    ): BtdtVisitResponse

    /**
     * Ends an attempt and returns the resulting attempt state. claimReward takes the same
     * attemptId.
     */
    @POST("api/attempts/{attemptId}/finish")
    suspend fun finishOpenCollection(@Path("attemptId") attemptId: Int): QwestAttempt

    @POST("api/attempts/{attemptId}/claim-reward")
    suspend fun claimReward(@Path("attemptId") attemptId: Int): ClaimRewardResponse

    @GET("api/beta-test/qwests")
    suspend fun getBetaTestQwests(): List<Qwest>

    @GET("api/beta-test/stats")
    suspend fun getBetaTesterStats(): BetaTesterStats

    @POST("api/beta-test/invitations/redeem")
    suspend fun redeemBetaInvitation(@Body request: RedeemBetaInvitationRequest): Qwest

    /**
     * Response<Unit> is used for calls with no meaningful body. Success is judged from the status
     * alone, for example with isSuccessful.
     */
    @DELETE("api/beta-test/qwests/{qwestId}")
    suspend fun leaveBetaTest(@Path("qwestId") qwestId: Int): Response<Unit>

    /**
     * Creates a qwest in the builder and returns it. Its id then keys the update, route point,
     * submit and beta-tester calls that follow.
     */
    @POST("api/qwest-builder/qwests")
    suspend fun createBuilderQwest(@Body request: NewQwestRequest): Qwest

    /**
     * Archive and restore are PUTs with no body and each returns the changed qwest.
     * getArchivedBuilderQwests lists the archived ones.
     */
    @PUT("api/qwest-builder/qwests/{qwestId}/archive")
    suspend fun archiveBuilderQwest(@Path("qwestId") qwestId: Int): Qwest

    @PUT("api/qwest-builder/qwests/{qwestId}/restore")
    suspend fun restoreBuilderQwest(@Path("qwestId") qwestId: Int): Qwest

    /**
     * Deletion returns only a status, so callers must drop the qwest from local lists themselves.
     */
    @DELETE("api/qwest-builder/qwests/{qwestId}")
    suspend fun deleteBuilderQwest(@Path("qwestId") qwestId: Int): Response<Unit>

    @PUT("api/qwest-builder/qwests/{id}")
    suspend fun updateBuilderQwest(
        @Path("id") qwestId: Int,
        @Body request: UpdateQwestRequest
    ): Qwest

    /**
     * Route point calls nest the point under its qwest, so both ids must belong together for the
     * path to address the right point.
     */
    @POST("api/qwest-builder/qwests/{qwestId}/points")
    suspend fun createBuilderRoutePoint(
        @Path("qwestId") qwestId: Int,
        @Body request: CreateRoutePointRequest
    ): QwestStop

    @PUT("api/qwest-builder/qwests/{qwestId}/points/{pointId}")
    suspend fun updateBuilderRoutePoint(
        @Path("qwestId") qwestId: Int,
        @Path("pointId") pointId: Int,
        @Body request: UpdateRoutePointRequest
    ): QwestStop

    /**
     * Returns the newly created copy of the stop, not the source stop.
     */
    @POST("api/qwest-builder/qwests/{qwestId}/points/{pointId}/clone")
    suspend fun cloneBuilderRoutePoint(
        @Path("qwestId") qwestId: Int,
        @Path("pointId") pointId: Int
    ): QwestStop

    /**
     * Returns the whole reordered stop list rather than only the moved stop.
     */
    @PUT("api/qwest-builder/qwests/{qwestId}/points/{pointId}/move")
    suspend fun moveRoutePoint(
        @Path("qwestId") qwestId: Int,
        @Path("pointId") pointId: Int,
        @Body request: MoveRoutePointRequest
    ): List<QwestStop>

    /**
     * Sends branching rules for a single point and returns that point with the rules applied.
     */
    @PUT("api/qwest-builder/qwests/{qwestId}/points/{pointId}/branching")
    suspend fun updateBranchingRules(
        @Path("qwestId") qwestId: Int,
        @Path("pointId") pointId: Int,
        @Body request: BranchingRuleRequest
    ): QwestStop

    @DELETE("api/qwest-builder/qwests/{qwestId}/points/{pointId}")
    suspend fun deleteBuilderRoutePoint(
        @Path("qwestId") qwestId: Int,
        @Path("pointId") pointId: Int
    ): Response<Unit>

    /**
     * Submit, move to beta test and reopen are bodiless POSTs that each return the updated qwest,
     * so its new state can be shown at once.
     */
    @POST("api/qwest-builder/qwests/{qwestId}/submit")
    suspend fun submitBuilderQwest(@Path("qwestId") qwestId: Int): Qwest

    @POST("api/qwest-builder/qwests/{qwestId}/beta-test")
    suspend fun moveBuilderQwestToBetaTest(@Path("qwestId") qwestId: Int): Qwest

    /**
     * Unlike the neighbouring lifecycle calls, this sits under api/qwests and returns
     * QwestPublishResponse rather than a Qwest.
     */
    @POST("api/qwests/{qwestId}/publish")
    suspend fun publishBuilderQwest(@Path("qwestId") qwestId: Int): QwestPublishResponse

    @POST("api/qwest-builder/qwests/{qwestId}/reopen")
    suspend fun reopenBuilderQwest(@Path("qwestId") qwestId: Int): Qwest

    @GET("api/qwest-builder/qwests/{qwestId}/beta-testers")
    suspend fun getBuilderQwestBetaTesters(@Path("qwestId") qwestId: Int): List<QwestBetaTester>

    /**
     * Adds a beta tester and returns the created tester entry. Removal below addresses the tester
     * by testerUserId in the path.
     */
    @POST("api/qwest-builder/qwests/{qwestId}/beta-testers")
    suspend fun addBuilderQwestBetaTester(
        @Path("qwestId") qwestId: Int,
        @Body request: AddBetaTesterRequest,
    ): QwestBetaTester

    @DELETE("api/qwest-builder/qwests/{qwestId}/beta-testers/{testerUserId}")
    suspend fun removeBuilderQwestBetaTester(
        @Path("qwestId") qwestId: Int,
        @Path("testerUserId") testerUserId: Int,
    ): Response<Unit>

    /**
     * Fetches engagement across qwests in one call, while getQwestEngagement below reads a single
     * qwest's state.
     */
    @GET("api/qwests/engagement")
    suspend fun getQwestEngagementIndex(): QwestEngagementIndex

    @GET("api/qwests/{qwestId}/engagement")
    suspend fun getQwestEngagement(@Path("qwestId") qwestId: Int): QwestEngagementState

    /**
     * Favorite and saved are each a PUT/DELETE pair on one path. Each call returns the full
     * engagement state, so callers can refresh both flags from the reply.
     */
    @PUT("api/qwests/{qwestId}/favorite")
    suspend fun favoriteQwest(@Path("qwestId") qwestId: Int): QwestEngagementState

    @DELETE("api/qwests/{qwestId}/favorite")
    suspend fun unfavoriteQwest(@Path("qwestId") qwestId: Int): QwestEngagementState

    @PUT("api/qwests/{qwestId}/saved")
    suspend fun saveQwest(@Path("qwestId") qwestId: Int): QwestEngagementState

    @DELETE("api/qwests/{qwestId}/saved")
    suspend fun unsaveQwest(@Path("qwestId") qwestId: Int): QwestEngagementState

    /**
     * POST creates an invitation for the qwest and returns it. The DELETE on the same path revokes
     * invitations and returns only a status.
     */
    @POST("api/qwest-builder/qwests/{qwestId}/beta-invitation")
    suspend fun createBuilderBetaInvitation(@Path("qwestId") qwestId: Int): BetaInvitation

    @DELETE("api/qwest-builder/qwests/{qwestId}/beta-invitation")
    suspend fun revokeBuilderBetaInvitations(@Path("qwestId") qwestId: Int): Response<Unit>
}
