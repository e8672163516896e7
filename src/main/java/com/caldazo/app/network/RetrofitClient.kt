/*
 * Builds the shared Retrofit API for network calls and lets the server address change while the
 * app runs. Every request goes through one OkHttp interceptor. It adds a bearer token from
 * AuthTokenStore and, on a 401, posts the registered unauthorized callback to the main thread.
 * setBaseUrl rebuilds the API object over the same HTTP client, so callers should read qwestApi
 * each time rather than keep a reference.
 */
package com.caldazo.app.network

import android.os.Handler
import android.os.Looper
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * The system property wins when set; either way the value is read once, when the object first
     * initializes.
     */
    val DEFAULT_BASE_URL = System.getProperty("caldazo.baseUrl") ?: "http://10.0.2.2:5000/"

    private var currentBaseUrl = DEFAULT_BASE_URL
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set through setUnauthorizedHandler; while it is null, a 401 still reaches the caller but
     * nothing is notified.
     */
    private var onUnauthorized: (() -> Unit)? = null

    fun setUnauthorizedHandler(handler: () -> Unit) {
        onUnauthorized = handler
    }

    private val httpClient: OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val original = chain.request()
                val token = AuthTokenStore.getToken()

                val existingAuth = original.header("Authorization")
                val requestBuilder = original.newBuilder()

                // A header the caller already set is kept; the stored token is added only when
                // there is no Authorization header and the token is not blank.
                if (existingAuth.isNullOrBlank() && !token.isNullOrBlank()) {
                    requestBuilder.header("Authorization", "Bearer $token")
                }

                val response = chain.proceed(requestBuilder.build())
                val isLoginRequest = original.url.encodedPath == "/api/login"

                // Only 401s on requests that carry the token this interceptor added count here,
                // never the login path, so a failed login or a header set by the caller does not
                // trigger the callback.
                if (
                    response.code == 401 &&
                    !isLoginRequest &&
                    !token.isNullOrBlank() &&
                    existingAuth.isNullOrBlank()
                ) {
                    // Notify only if the rejected token is still the current one
                    mainHandler.post {
                        if (AuthTokenStore.getToken() == token) {
                            onUnauthorized?.invoke()
                        }
                    }
                }

                // The 401 response is returned unchanged to the caller, and the callback runs
                // later on the main thread.
                response
            }
            .build()

    private fun buildApi(baseUrl: String): QwestApi =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(QwestApi::class.java)

    /**
     * Built at initialization from the default URL and replaced each time setBaseUrl gets a new
     * address.
     */
    private var apiInstance: QwestApi = buildApi(currentBaseUrl)

    val qwestApi: QwestApi get() = apiInstance

    fun getBaseUrl(): String = currentBaseUrl

    fun setBaseUrl(newBaseUrl: String) {
        // A URL without a trailing slash gets one, because Retrofit's baseUrl requires it; an
        // unchanged normalized URL returns early without rebuilding.
        val normalized = if (newBaseUrl.endsWith("/")) newBaseUrl else "$newBaseUrl/"
        if (normalized == currentBaseUrl) return

        currentBaseUrl = normalized
        apiInstance = buildApi(currentBaseUrl)
    }
}
