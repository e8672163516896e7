/*
 * Caches the access token in memory and persists it in the auth DataStore. Call initialize first:
 * it loads any stored token, and setToken and clearToken throw until it has run. Reads use only
 * the cache, so they never suspend.
 */
package com.caldazo.app.network

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

object AuthTokenStore {
    private lateinit var appContext: Context

    private val ACCESS_TOKEN_KEY = stringPreferencesKey("access_token")

    /**
     * Volatile so writes from one thread are visible to readers on others.
     */
    @Volatile
    private var cachedToken: String? = null

    suspend fun initialize(context: Context) {
        appContext = context.applicationContext
        cachedToken = appContext.authDataStore.data.first()[ACCESS_TOKEN_KEY]
    }

    suspend fun setToken(token: String) {
        check(::appContext.isInitialized) { "AuthTokenStore has not been initialized." }
        cachedToken = token
        appContext.authDataStore.edit { preferences ->
            preferences[ACCESS_TOKEN_KEY] = token
        }
    }

    fun getToken(): String? = cachedToken

    /**
     * Blank tokens count as absent.
     */
    fun hasToken(): Boolean = !cachedToken.isNullOrBlank()

    suspend fun clearToken() {
        check(::appContext.isInitialized) { "AuthTokenStore has not been initialized." }
        cachedToken = null
        appContext.authDataStore.edit { preferences ->
            preferences.remove(ACCESS_TOKEN_KEY)
        }
    }
}
