/*
 * Gives any Context access to one preferences DataStore named auth_preferences, created lazily by
 * the delegate.
 */
package com.caldazo.app.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth_preferences")
