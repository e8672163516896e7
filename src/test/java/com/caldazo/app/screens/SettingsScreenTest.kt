/*
 * Drives the settings screen for one signed-in user through four steps in order: picking an
 * appearance mode, turning off a reminder switch, tapping the support address with no mail app
 * present, and filing a problem report. Each step checks a different outcome: the appearance
 * callback's value, SharedPreferences, a toast, and the stub backend's issue list together with
 * the confirmation text.
 */
package com.caldazo.app.screens

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.caldazo.app.TestBackend
import com.caldazo.app.network.AppAppearanceMode
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class SettingsScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun appearanceReachesTheCallbackSwitchesPersistAndAProblemReportShowsItsId() {
        TestBackend.fresh()
        TestBackend.signIn("riley")
        var chosen = AppAppearanceMode.SYSTEM
        rule.setContent { CaldaZoTheme(false) { SettingsScreen(AppAppearanceMode.SYSTEM, { chosen = it }, {}) } }
        // The third selectable node must be the dark option; reordering the appearance choices on
        // screen breaks this index.
        rule.onAllNodes(isSelectable())[2].performClick()
        assertEquals(AppAppearanceMode.DARK, chosen)

        rule.onAllNodes(isToggleable())[0].performClick() // Adventure Reminders
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // The default of true makes a missing key fail this check, so only a stored false passes.
        assertFalse(prefs.getBoolean("qwest_reminders_enabled", true))

        // On a phone with no mail app, the support address says so instead of crashing.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).checkActivities(true)
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("support@caldazo.example"))
        // With activity checks on, Robolectric throws ActivityNotFoundException when nothing
        // resolves the mail intent, and the screen must answer with the toast checked below.
        rule.onNodeWithText("support@caldazo.example").performClick()
        assertEquals("No email app is available.", ShadowToast.getTextOfLatestToast())

        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Report a Problem"))
        rule.onNodeWithText("Report a Problem").performClick()
        rule.onNodeWithText("Short summary").performTextInput("Map froze")
        rule.onNodeWithText("Details").performTextInput("The map froze on the Explore tab.")
        rule.onNodeWithText("Submit").performClick()
        // Waits for the stub to store the issue first, so the id read on the next line belongs to
        // the report just filed.
        rule.await { StubBackend.state.appIssues.isNotEmpty() }
        // The expected banner is built from the id field of the last stored issue, which the stub
        // assigns with newId.
        rule.waitForText("Problem report #${StubBackend.state.appIssues.last()["id"].asInt} submitted.")
    }
}
