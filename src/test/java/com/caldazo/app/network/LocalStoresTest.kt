/*
 * Robolectric tests for three local stores. The first is the qwest draft store, keyed by qwest and
 * route point. The second is the appearance setting held in a preferences DataStore. The third is
 * the server environment, kept in SharedPreferences and also pushed into RetrofitClient's base
 * URL. Each test writes through the store and reads back. Some tests first write raw values
 * straight into the backing storage to check how missing or unrecognised values load.
 */
package com.caldazo.app.network

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.caldazo.app.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun qwestDraftsRoundTripPerQwestAndPoint() = runBlocking {
        // The store is initialized with the context before any save or load.
        QwestDraftStore.initialize(context)
        val general = GeneralQwestDraft(title = "Mill Race", travelMode = "cycling", allowBtdt = true, badgeId = 4)
        QwestDraftStore.saveGeneralDraft(7, general)
        // A route point draft is keyed by qwest id, point name and a nullable third value. Null
        // and 3 are separate keys, so the load with 3 below finds nothing.
        QwestDraftStore.saveRoutePointDraft(7, "midpoint", null, RoutePointDraft(title = "Bridge", latitude = "40.1"))
        assertEquals(general, QwestDraftStore.loadGeneralDraft(7))
        assertEquals(RoutePointDraft(title = "Bridge", latitude = "40.1"), QwestDraftStore.loadRoutePointDraft(7, "midpoint", null))
        assertNull(QwestDraftStore.loadRoutePointDraft(7, "midpoint", 3))
        // Drafts are per qwest: qwest 8 does not see qwest 7's general draft.
        assertNull(QwestDraftStore.loadGeneralDraft(8))
        QwestDraftStore.clearGeneralDraft(7)
        // General and route point drafts are cleared independently, so both calls are needed
        // before both loads return null.
        QwestDraftStore.clearRoutePointDraft(7, "midpoint", null)
        assertNull(QwestDraftStore.loadGeneralDraft(7))
        assertNull(QwestDraftStore.loadRoutePointDraft(7, "midpoint", null))
    }

    @Test
    fun appearanceModeLoadsSystemForMissingOrUnknownAndDarkForHighContrast() = runBlocking {
        val key = stringPreferencesKey("appearance_mode")
        // Removing the key makes the next load see a missing value, which loads as SYSTEM.
        context.appearanceDataStore.edit { it.remove(key) }
        assertEquals(AppAppearanceMode.SYSTEM, AppearanceSettingsStore.load(context))
        // A stored HIGH_CONTRAST value is read back as DARK.
        context.appearanceDataStore.edit { it[key] = "HIGH_CONTRAST" }
        assertEquals(AppAppearanceMode.DARK, AppearanceSettingsStore.load(context))
        // An unrecognised stored value loads as SYSTEM.
        context.appearanceDataStore.edit { it[key] = "SEPIA" }
        assertEquals(AppAppearanceMode.SYSTEM, AppearanceSettingsStore.load(context))
        AppearanceSettingsStore.save(context, AppAppearanceMode.LIGHT)
        assertEquals(AppAppearanceMode.LIGHT, AppearanceSettingsStore.load(context))
    }

    @Test
    fun serverSettingFallsBackToProductionAndSwitchesTheClient() {
        TestBackend.fresh() // sets caldazo.baseUrl before RetrofitClient first loads in this JVM
        // With nothing stored, the environment reads as PRODUCTION.
        assertEquals(ServerEnvironment.PRODUCTION, ServerSettingsStore.getEnvironment(context))
        // The raw STAGING value is written straight into the prefs file, and commit makes it
        // visible to the next read. It is still read back as PRODUCTION.
        context.getSharedPreferences("caldazo_server_settings", Context.MODE_PRIVATE).edit()
            .putString("server_environment", "STAGING").commit()
        assertEquals(ServerEnvironment.PRODUCTION, ServerSettingsStore.getEnvironment(context))
        // setEnvironment both stores the choice and switches RetrofitClient's base URL, as the
        // next two assertions show.
        ServerSettingsStore.setEnvironment(context, ServerEnvironment.EMULATOR)
        assertEquals(ServerEnvironment.EMULATOR, ServerSettingsStore.getEnvironment(context))
        assertEquals(ServerEnvironment.EMULATOR.baseUrl, RetrofitClient.getBaseUrl())
        // Reapplying the saved choice leaves the client on the EMULATOR URL.
        ServerSettingsStore.applySavedEnvironment(context)
        assertEquals(ServerEnvironment.EMULATOR.baseUrl, RetrofitClient.getBaseUrl())
    }
}
