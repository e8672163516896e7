/*
 * Saves the chosen server environment by its enum name in private shared preferences and pushes
 * that environment's base URL into RetrofitClient.
 */
package com.caldazo.app.network

import android.content.Context
import android.content.SharedPreferences

object ServerSettingsStore {
    private const val PREFS_NAME = "caldazo_server_settings"
    private const val KEY_ENVIRONMENT = "server_environment"

    fun getEnvironment(context: Context): ServerEnvironment {
        val preferences: SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key falls back to PRODUCTION, and so does a saved name that matches no enum
        // constant.
        val savedName = preferences.getString(KEY_ENVIRONMENT, ServerEnvironment.PRODUCTION.name)

        return try {
            ServerEnvironment.valueOf(savedName ?: ServerEnvironment.PRODUCTION.name)
        } catch (_: Exception) {
            ServerEnvironment.PRODUCTION
        }
    }

    fun setEnvironment(context: Context, environment: ServerEnvironment) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ENVIRONMENT, environment.name)
            .apply()

        // apply writes to disk asynchronously, but the API switches to the new URL at once.
        RetrofitClient.setBaseUrl(environment.baseUrl)
    }

    fun applySavedEnvironment(context: Context) {
        // Until this or setEnvironment runs, RetrofitClient keeps its default URL.
        RetrofitClient.setBaseUrl(getEnvironment(context).baseUrl)
    }
}
