/*
 * Drives QuestDetailsScreen for Harbor Lights Walk as riley through four actions: unfavouriting,
 * saving to My List, restarting and reporting. The engagement view model is refreshed before
 * composition, and the first step waits for the favourite label, since the starting favourite
 * state comes from that refresh. The restart goes through a confirmation dialog and is checked
 * both by the callback and by StubBackend holding exactly one active attempt. The report step
 * checks that submit stays disabled until details are entered for the chosen reason.
 */
package com.caldazo.app.screens

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.caldazo.app.TestBackend
import com.caldazo.app.repository.QwestRepository
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.app.viewmodel.QwestEngagementViewModel
import com.caldazo.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class QuestDetailsScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun favouriteMyListRestartAndReportAQwest() {
        TestBackend.fresh()
        TestBackend.signIn("riley") // favourited Harbor Lights Walk and has completed it once
        // Taken from the qwest list so the screen gets the qwest as the server describes it; first
        // throws if no qwest has id 1.
        val qwest = runBlocking { QwestRepository().getQwests() }.first { it.id == 1 }
        val engagement = QwestEngagementViewModel().apply { refresh() } // as the app does after signing in
        var restarted = false
        rule.setContent {
            CaldaZoTheme(false) { QuestDetailsScreen(qwest, {}, {}, { restarted = true }, engagementViewModel = engagement) }
        }
        // The count of 2 includes riley's own favourite, so unfavouriting drops it to 1 and the
        // label switches to the empty heart.
        rule.waitForText("2 ♥ Favorited")
        rule.onNodeWithText("2 ♥ Favorited").performClick()
        rule.waitForText("1 ♡ Favorite")
        rule.onNodeWithText("+ My List").performClick()
        rule.waitForText("Saved to My List")

        rule.waitForText("Restart Qwest")
        rule.onNodeWithText("Restart Qwest").performClick()
        // Once the dialog is open, two nodes read Restart Qwest; requiring a dialog ancestor picks
        // the confirm button.
        rule.onNode(hasText("Restart Qwest") and hasAnyAncestor(isDialog())).performClick()
        rule.await { restarted }
        // Counts active attempts for userId 1 on qwest 1 in StubBackend's state; exactly one must
        // exist after the restart.
        assertEquals(1, StubBackend.state.attempts.count { it.userId == 1 && it.qwestId == 1 && it.status == "active" })

        rule.onNodeWithText("Report Qwest").performClick()
        // The reason is picked by position among the dialog's selectable nodes, so reordering the
        // reasons changes which one index 6 clicks; the details field for this reason is required.
        rule.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[6].performClick() // Other
        rule.onNodeWithText("Submit Report").assertIsNotEnabled()
        rule.onNodeWithText("Details (required)").performTextInput("The lamp at the second stop is gone.")
        rule.onNodeWithText("Submit Report").assertIsEnabled().performClick()
        rule.waitForText("Thank you. Our team will review this Qwest.")
    }
}
