/*
 * Renders the admin dashboard from AdminAccessViewModel's access StateFlow for two accounts on the
 * same view model. As avery, the system admin, the organisation, owner role and June review button
 * show, and the button fires its callback. After signing in as bailey and reloading access, the
 * editor role and a notice show instead of the button. The screen is composed only once access is
 * non-null.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caldazo.app.TestBackend
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.app.viewmodel.AdminAccessViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class AdminDashboardScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun showsTheAdminsOrganisationsAndRolesAndJuneReviewOnlyForASystemAdmin() {
        TestBackend.fresh()
        TestBackend.signIn("avery")
        val accessViewModel = AdminAccessViewModel()
        var juneOpened = false
        rule.setContent {
            val access by accessViewModel.access.collectAsState()
            // Nothing is drawn until access has loaded. collectAsState recomposes when loadAccess
            // later fills the flow.
            CaldaZoTheme(false) { access?.let { AdminDashboardScreen(it, {}, { juneOpened = true }) } }
        }
        // loadAccess is called after setContent, so the screen appears only after the first answer
        // arrives.
        accessViewModel.loadAccess()
        rule.waitForText("Harbor Trails Society")
        rule.onNodeWithText("owner").assertExists()
        rule.onNodeWithText("System Administrator").assertExists()
        rule.onNodeWithText("Open June Qwest Review").performClick()
        rule.await { juneOpened }

        TestBackend.signIn("bailey") // an organisation editor, no system admin
        // Signing in again replaces the stored token, so this reload returns bailey's access, not
        // avery's.
        accessViewModel.loadAccess()
        rule.waitForText("Old Port Walking Club")
        rule.onNodeWithText("editor").assertExists()
        rule.onNodeWithText("June review requires System Administrator access.").assertExists()
        // Without system admin access, the button is absent rather than disabled.
        rule.onNodeWithText("Open June Qwest Review").assertDoesNotExist()
    }
}
