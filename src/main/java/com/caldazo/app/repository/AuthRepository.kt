/*
 * Turns each account and sign-in call on RetrofitClient.qwestApi into a Kotlin Result, so callers
 * in coroutines get either the decoded server body or an Exception whose message is ready to show.
 * Every method except login checks the HTTP response. A 2xx with a body succeeds, a 2xx with no
 * body fails with a fixed message, and any other status fails with the "error" field of the JSON
 * error body or a per-call fallback text. The repository keeps no state of its own; the only
 * shared state it writes is AuthTokenStore, and only acceptAgreement does so. Thrown exceptions,
 * such as network errors, are caught and returned as failures rather than rethrown.
 */
package com.caldazo.app.repository

import com.caldazo.app.models.AcceptAgreementRequest
import com.caldazo.app.models.AcceptAgreementResponse
import com.caldazo.app.models.CurrentAgreementResponse
import com.caldazo.app.models.EmailVerificationResendRequest
import com.caldazo.app.models.EmailVerificationResendResponse
import com.caldazo.app.models.LoginRequest
import com.caldazo.app.models.LoginResponse
import com.caldazo.app.models.PasswordResetConfirmRequest
import com.caldazo.app.models.PasswordResetRequest
import com.caldazo.app.models.PasswordResetResponse
import com.caldazo.app.models.PendingAccountActionResponse
import com.caldazo.app.models.PendingAccountResendRequest
import com.caldazo.app.models.PendingAccountStatusRequest
import com.caldazo.app.models.PendingAccountStatusResponse
import com.caldazo.app.models.PendingAccountUpdateEmailRequest
import com.caldazo.app.models.RegisterRequest
import com.caldazo.app.models.RegisterResponse
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.network.RetrofitClient
import org.json.JSONObject

/**
 * Holds no fields, so separate instances behave the same; every call goes through the shared
 * RetrofitClient.qwestApi.
 */
class AuthRepository {
    suspend fun login(username: String, password: String): Result<LoginResponse> {
        // The API call here yields the decoded LoginResponse directly, with no Response wrapper to
        // inspect. Every failure this method reports therefore comes from a thrown exception and
        // carries that exception's own message, not a parsed error body.
        return try {
            Result.success(
                RetrofitClient.qwestApi.login(
                    LoginRequest(username = username, password = password)
                )
            )
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun register(username: String, email: String, password: String): Result<RegisterResponse> {
        return try {
            val response = RetrofitClient.qwestApi.register(
                RegisterRequest(
                    username = username,
                    email = email,
                    password = password
                )
            )
            // isSuccessful is true only for 2xx statuses; a 2xx whose body() is null, such as a
            // reply with no content, still becomes a failure on the next line.
            if (response.isSuccessful) {
                response.body()?.let { Result.success(it) }
                    ?: Result.failure(Exception("The server returned an empty response."))
            } else {
                // errorBody() may be null, and string() consumes the stream, so the text is read
                // once into bodyText and used only for the message below.
                val bodyText = response.errorBody()?.string()
                val message = try {
                    // For example, {"error":"Username taken"} gives "Username taken", and
                    // {"detail":"x"} gives the fallback through optString's default. A null body
                    // becomes "", which JSONObject rejects by throwing, so the catch supplies the
                    // same fallback, as it does for non-JSON text such as an HTML page. An "error"
                    // key holding an empty string passes through as an empty message, because this
                    // inline parsing has no blank check.
                    JSONObject(bodyText ?: "").optString("error", "Registration failed.")
                } catch (_: Exception) {
                    "Registration failed."
                }
                Result.failure(Exception(message))
            }
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Uses the same success, empty-body and error-body handling as register, differing only in the
     * request sent and the fallback text.
     */
    suspend fun requestPasswordReset(identifier: String): Result<PasswordResetResponse> {
        return try {
            val response = RetrofitClient.qwestApi.requestPasswordReset(
                PasswordResetRequest(identifier = identifier)
            )
            if (response.isSuccessful) {
                response.body()?.let { Result.success(it) }
                    ?: Result.failure(Exception("The server returned an empty response."))
            } else {
                val bodyText = response.errorBody()?.string()
                val message = try {
                    JSONObject(bodyText ?: "").optString("error", "Unable to request password reset.")
                } catch (_: Exception) {
                    "Unable to request password reset."
                }
                Result.failure(Exception(message))
            }
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * The Kotlin parameter newPassword maps to the request field new_password, the only snake_case
     * property among the requests built in this class.
     */
    suspend fun confirmPasswordReset(
        identifier: String,
        code: String,
        newPassword: String
    ): Result<PasswordResetResponse> {
        return try {
            val response = RetrofitClient.qwestApi.confirmPasswordReset(
                PasswordResetConfirmRequest(
                    identifier = identifier,
                    code = code,
                    new_password = newPassword
                )
            )
            if (response.isSuccessful) {
                response.body()?.let { Result.success(it) }
                    ?: Result.failure(Exception("The server returned an empty response."))
            } else {
                val bodyText = response.errorBody()?.string()
                val message = try {
                    JSONObject(bodyText ?: "").optString("error", "Password reset failed.")
                } catch (_: Exception) {
                    "Password reset failed."
                }
                Result.failure(Exception(message))
            }
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Sends only the email address; the pending-account resend further down needs an identifier
     * and password instead.
     */
    suspend fun resendEmailVerification(email: String): Result<EmailVerificationResendResponse> {
        return try {
            val response = RetrofitClient.qwestApi.resendEmailVerification(
                EmailVerificationResendRequest(email = email)
            )
            if (response.isSuccessful) {
                response.body()?.let { Result.success(it) }
                    ?: Result.failure(Exception("The server returned an empty response."))
            } else {
                val bodyText = response.errorBody()?.string()
                val message = try {
                    JSONObject(bodyText ?: "").optString("error", "Unable to resend verification email.")
                } catch (_: Exception) {
                    "Unable to resend verification email."
                }
                Result.failure(Exception(message))
            }
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun getCurrentAgreement(agreementToken: String): Result<CurrentAgreementResponse> {
        return try {
            // The agreement token is passed as a plain argument to the API call rather than inside
            // a request object, and an empty body gets its own agreement-specific message.
            val response = RetrofitClient.qwestApi.getCurrentAgreement(agreementToken)
            if (response.isSuccessful) {
                response.body()?.let { Result.success(it) }
                    ?: Result.failure(Exception("The server returned an empty agreement."))
            } else {
                val bodyText = response.errorBody()?.string()
                val message = try {
                    JSONObject(bodyText ?: "").optString("error", "Unable to load the User Agreement.")
                } catch (_: Exception) {
                    "Unable to load the User Agreement."
                }
                Result.failure(Exception(message))
            }
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Sends the four consent flags exactly as given; nothing here requires any of them to be true,
     * so whether acceptance succeeds depends only on the server's response.
     */
    suspend fun acceptAgreement(
        agreementToken: String,
        termsAccepted: Boolean,
        privacyAccepted: Boolean,
        riskAccepted: Boolean,
        updatesAcknowledged: Boolean
    ): Result<AcceptAgreementResponse> {
        return try {
            val response = RetrofitClient.qwestApi.acceptAgreement(
                AcceptAgreementRequest(
                    agreementToken = agreementToken,
                    termsAccepted = termsAccepted,
                    privacyAccepted = privacyAccepted,
                    riskAccepted = riskAccepted,
                    updatesAcknowledged = updatesAcknowledged
                )
            )
            if (response.isSuccessful) {
                // The elvis return leaves the whole function early with a failure, so a bodiless
                // 2xx never reaches setToken and the stored token stays as it was.
                val body = response.body()
                    ?: return Result.failure(Exception("The server returned an empty response."))
                // The token is stored before success is returned, so by the time a caller sees the
                // Result, AuthTokenStore already holds the new accessToken. If setToken throws,
                // the outer catch reports a failure instead.
                AuthTokenStore.setToken(body.accessToken)
                Result.success(body)
            } else {
                val bodyText = response.errorBody()?.string()
                val message = try {
                    JSONObject(bodyText ?: "").optString("error", "Unable to accept the User Agreement.")
                } catch (_: Exception) {
                    "Unable to accept the User Agreement."
                }
                Result.failure(Exception(message))
            }
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * The pending-account calls send the identifier and password with every request, since nothing
     * is kept between calls. They turn error bodies into messages through extractApiError rather
     * than the inline parsing above.
     */
    suspend fun getPendingAccountStatus(identifier: String, password: String): Result<PendingAccountStatusResponse> {
        return try {
            val response = RetrofitClient.qwestApi.getPendingAccountStatus(
                PendingAccountStatusRequest(identifier = identifier, password = password)
            )
            if (response.isSuccessful) {
                response.body()?.let { Result.success(it) } ?: Result.failure(Exception("The server returned an empty response."))
            } else {
                Result.failure(Exception(extractApiError(response.errorBody()?.string(), "Unable to find that pending account.")))
            }
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun resendPendingAccountVerification(identifier: String, password: String): Result<PendingAccountActionResponse> {
        return try {
            val response = RetrofitClient.qwestApi.resendPendingAccountVerification(
                PendingAccountResendRequest(identifier = identifier, password = password)
            )
            if (response.isSuccessful) {
                response.body()?.let { Result.success(it) } ?: Result.failure(Exception("The server returned an empty response."))
            } else {
                Result.failure(Exception(extractApiError(response.errorBody()?.string(), "Unable to resend verification email.")))
            }
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * The new address travels in the same request as the credentials that identify the pending
     * account.
     */
    suspend fun updatePendingAccountEmail(identifier: String, password: String, newEmail: String): Result<PendingAccountActionResponse> {
        return try {
            val response = RetrofitClient.qwestApi.updatePendingAccountEmail(
                PendingAccountUpdateEmailRequest(identifier = identifier, password = password, newEmail = newEmail)
            )
            if (response.isSuccessful) {
                response.body()?.let { Result.success(it) } ?: Result.failure(Exception("The server returned an empty response."))
            } else {
                Result.failure(Exception(extractApiError(response.errorBody()?.string(), "Unable to update the email address.")))
            }
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Shared error-message parser for the three pending-account calls: it returns the JSON "error"
     * field of errorText, or fallback whenever no usable message is present.
     */
    private fun extractApiError(errorText: String?, fallback: String): String {
        // Null, empty or whitespace-only text skips JSON parsing entirely; for example, "   "
        // returns fallback directly.
        if (errorText.isNullOrBlank()) return fallback
        return try {
            // ifBlank also turns an "error" value of "" or spaces into fallback, so {"error":""}
            // yields fallback while {"error":"Email already used"} yields that text. Text that is
            // not JSON, such as "Bad Gateway", makes JSONObject throw, and the catch returns
            // fallback.
            JSONObject(errorText).optString("error", fallback).ifBlank { fallback }
        } catch (_: Exception) {
            fallback
        }
    }

}
