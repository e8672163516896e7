/*
 * Stores the appearance mode as its enum name in the appearance DataStore, always going through
 * the application context. load reads one snapshot with first(), so it does not follow later
 * changes, and a missing key gives SYSTEM.
 */
package com.caldazo.app.network

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

object AppearanceSettingsStore {
    private val MODE_KEY = stringPreferencesKey("appearance_mode")

    suspend fun load(context: Context): AppAppearanceMode {
        val applicationContext = context.applicationContext
        val rawMode = applicationContext.appearanceDataStore.data.first()[MODE_KEY] ?: AppAppearanceMode.SYSTEM.name
        // A stored HIGH_CONTRAST value is rewritten as DARK
        if (rawMode == "HIGH_CONTRAST") {
            applicationContext.appearanceDataStore.edit { preferences ->
                preferences[MODE_KEY] = AppAppearanceMode.DARK.name
            }
            return AppAppearanceMode.DARK
        }
        // valueOf throws for a name that is not an enum constant, such as "FOO". That case returns
        // SYSTEM and leaves the stored string unchanged.
        return runCatching { AppAppearanceMode.valueOf(rawMode) }.getOrElse { AppAppearanceMode.SYSTEM }
    }

    suspend fun save(context: Context, mode: AppAppearanceMode) {
        context.applicationContext.appearanceDataStore.edit { preferences ->
            preferences[MODE_KEY] = mode.name
        }
    }
}
