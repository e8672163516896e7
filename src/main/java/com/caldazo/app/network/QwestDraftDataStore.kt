/*
 * Declares a Context-wide preferences DataStore that holds qwest builder drafts.
 */
package com.caldazo.app.network

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.qwestDraftDataStore by preferencesDataStore(name = "qwest_builder_drafts")
