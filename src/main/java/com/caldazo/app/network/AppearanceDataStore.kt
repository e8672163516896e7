/*
 * Adds a preferences DataStore to Context that holds the appearance settings.
 */
package com.caldazo.app.network

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.appearanceDataStore by preferencesDataStore(name = "appearance_preferences")
