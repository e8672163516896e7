/*
 * Persists unfinished qwest builder drafts as JSON text in the qwestDraftDataStore, with one entry
 * for each qwest's general fields and one for each route point. Each save builds a JSONObject from
 * the draft and writes its text in an edit transaction. Each load reads one snapshot and parses
 * the text back, filling absent fields with defaults. A clear removes the entry that the matching
 * save wrote, so the two private key builders are the only link between a save, its load and its
 * clear.
 */
package com.caldazo.app.network

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Holds the application context for one Preferences DataStore. Every call except initialize
 * throws IllegalStateException until initialize has run.
 */
object QwestDraftStore {
    /**
     * Set only by initialize. Each public method checks it before touching the DataStore.
     */
    private var appContext: Context? = null

    fun initialize(context: Context) {
        // Keeping the application context instead of the caller's context keeps this object from
        // holding an Activity.
        appContext = context.applicationContext
    }

    // Points that have not been saved yet share the "new" slot.
    private fun makeRoutePointKey(qwestId: Int, pointType: String, pointId: Int?): String {
        // For qwestId 7 and pointId 3 the key is qwest_7_<pointType>_3, and a null pointId gives
        // qwest_7_<pointType>_new.
        val suffix = pointId?.toString() ?: "new"
        return "qwest_${qwestId}_${pointType}_$suffix"
    }

    /**
     * Route-point keys always end in a point id or "new", so they never match this key, which ends
     * in "general".
     */
    private fun makeGeneralKey(qwestId: Int): String =
        "qwest_${qwestId}_general"

    suspend fun saveGeneralDraft(qwestId: Int, draft: GeneralQwestDraft) {
        val context = appContext ?: throw IllegalStateException("QwestDraftStore has not been initialized.")
        val key = stringPreferencesKey(makeGeneralKey(qwestId))
        val json = JSONObject().apply {
            put("title", draft.title)
            put("description", draft.description)
            put("city", draft.city)
            put("stateProvince", draft.stateProvince)
            put("country", draft.country)
            put("difficulty", draft.difficulty)
            put("estimatedMinutes", draft.estimatedMinutes)
            put("travelMode", draft.travelMode)
            put("requiredMidpoints", draft.requiredMidpoints)
            put("allowBtdt", draft.allowBtdt)
            // The key is written only when badgeId is non-null, so the has check in
            // loadGeneralDraft turns an absent key back into null.
            draft.badgeId?.let { put("badgeId", it) }
        }
        // edit runs as one read-modify-write transaction and suspends until the change is
        // persisted.
        context.qwestDraftDataStore.edit { prefs ->
            prefs[key] = json.toString()
        }
    }

    suspend fun loadGeneralDraft(qwestId: Int): GeneralQwestDraft? {
        val context = appContext ?: throw IllegalStateException("QwestDraftStore has not been initialized.")
        val key = stringPreferencesKey(makeGeneralKey(qwestId))
        // first() takes the current snapshot once instead of collecting later updates.
        val prefs = context.qwestDraftDataStore.data.first()
        val payload = prefs[key] ?: return null
        return try {
            val json = JSONObject(payload)
            // Fields missing from the payload fall back to "" or to the defaults given here, and
            // allowBtdt falls back to false.
            GeneralQwestDraft(
                title = json.optString("title"),
                description = json.optString("description"),
                city = json.optString("city"),
                stateProvince = json.optString("stateProvince"),
                country = json.optString("country"),
                difficulty = json.optString("difficulty", "Easy"),
                estimatedMinutes = json.optString("estimatedMinutes", "60"),
                travelMode = json.optString("travelMode", "unspecified"),
                requiredMidpoints = json.optString("requiredMidpoints"),
                allowBtdt = json.optBoolean("allowBtdt"),
                badgeId = if (json.has("badgeId")) json.optInt("badgeId") else null
            )
        } catch (_: Exception) {
            // Text that JSONObject cannot parse reads the same as no draft, but it stays stored
            // until it is saved over or cleared.
            null
        }
    }

    /**
     * Removes only the general entry. Route-point drafts for the same qwest are kept.
     */
    suspend fun clearGeneralDraft(qwestId: Int) {
        val context = appContext ?: throw IllegalStateException("QwestDraftStore has not been initialized.")
        val key = stringPreferencesKey(makeGeneralKey(qwestId))
        context.qwestDraftDataStore.edit { prefs ->
            prefs.remove(key)
        }
    }

    suspend fun saveRoutePointDraft(qwestId: Int, pointType: String, pointId: Int?, draft: RoutePointDraft) {
        val context = appContext ?: throw IllegalStateException("QwestDraftStore has not been initialized.")
        // Writes to the same key as the matching load and clear only when pointType and pointId,
        // including null, are identical.
        val key = stringPreferencesKey(makeRoutePointKey(qwestId, pointType, pointId))
        val json = JSONObject().apply {
            put("title", draft.title)
            put("description", draft.description)
            put("story", draft.story)
            put("latitude", draft.latitude)
            put("longitude", draft.longitude)
            put("radius", draft.radius)
            put("points", draft.points)
            put("isRequired", draft.isRequired)
        }
        context.qwestDraftDataStore.edit { prefs ->
            prefs[key] = json.toString()
        }
    }

    suspend fun loadRoutePointDraft(qwestId: Int, pointType: String, pointId: Int?): RoutePointDraft? {
        val context = appContext ?: throw IllegalStateException("QwestDraftStore has not been initialized.")
        val key = stringPreferencesKey(makeRoutePointKey(qwestId, pointType, pointId))
        val prefs = context.qwestDraftDataStore.data.first()
        val payload = prefs[key] ?: return null
        return try {
            val json = JSONObject(payload)
            // Missing route-point fields fall back to radius "150", points "10" and isRequired
            // true.
            RoutePointDraft(
                title = json.optString("title"),
                description = json.optString("description"),
                story = json.optString("story"),
                latitude = json.optString("latitude"),
                longitude = json.optString("longitude"),
                radius = json.optString("radius", "150"),
                points = json.optString("points", "10"),
                isRequired = json.optBoolean("isRequired", true)
            )
        } catch (_: Exception) {
            // As with general drafts, unparseable text is reported as null and left in storage.
            null
        }
    }

    /**
     * A draft saved with a null pointId must be cleared with null, because that call targets the
     * shared "new" key.
     */
    suspend fun clearRoutePointDraft(qwestId: Int, pointType: String, pointId: Int?) {
        val context = appContext ?: throw IllegalStateException("QwestDraftStore has not been initialized.")
        val key = stringPreferencesKey(makeRoutePointKey(qwestId, pointType, pointId))
        context.qwestDraftDataStore.edit { prefs ->
            prefs.remove(key)
        }
    }
}
