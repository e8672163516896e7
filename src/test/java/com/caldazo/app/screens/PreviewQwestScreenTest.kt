/*
 * Renders PreviewQwestScreen for a builder draft created through the API, then checks the
 * traveller-facing fields and the submit path. open() keeps the displayed qwest in Compose state
 * and passes a submit callback that calls submitQwest and replaces that state with the copy it
 * returns, so a status change on screen means the server's answer was applied. One test sees the
 * pending label and then the approved result. The other submits a draft with no points and expects
 * the refusal message while the submit button stays.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caldazo.app.models.Qwest
import com.caldazo.app.screens.QwestBuilderTestSupport.WAIT
import com.caldazo.app.screens.QwestBuilderTestSupport.draftWithPoints
import com.caldazo.app.screens.QwestBuilderTestSupport.signInAsBuilder
import com.caldazo.app.screens.QwestBuilderTestSupport.stub
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.app.viewmodel.QwestBuilderViewModel
import com.caldazo.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class PreviewQwestScreenTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Every test starts signed in as the builder, because draftWithPoints creates the draft under
     * the signed-in account.
     */
    @Before fun setUp() = signInAsBuilder()

    // Wired as MainActivity submits from the preview: submitQwest, then the returned copy is shown.
    private fun open(qwest: Qwest) = rule.setContent {
        // remember keeps one view model and one quest across recompositions; without it, each
        // recomposition would build a new view model and reset quest to the original draft.
        val vm = remember { QwestBuilderViewModel() }
        var quest by remember { mutableStateOf(qwest) }
        // Both flows are collected so the screen redraws as submitQwest progresses or fails.
        val isLoading by vm.isLoading.collectAsState()
        val submitError by vm.submitErrorMessage.collectAsState()
        CaldaZoTheme(false) { PreviewQwestScreen(quest, isLoading, submitError, {}, { vm.submitQwest(it.id) { s -> quest = s } }) }
    }

    /**
     * Substring match, because the status and error texts sit inside longer labels.
     */
    private fun waitFor(text: String) = rule.waitUntil(WAIT) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun showsTheQwestAsATravellerSeesItThenSubmits() {
        // Two points at latitudes 43.1 and 43.2, which the preview lists as Stop 1 and Stop 2 in
        // the order they were created.
        val q = draftWithPoints("loop", Triple("start", "Dock", 43.1), Triple("end", "Lookout", 43.2))
        open(q)
        listOf("Dawn Walk", "Harbor at sunrise.", "Location: Portland, ME, US", "Route: Loop", "Travel Mode: Walking",
            "Stop 1: Dock", "Stop 2: Lookout", "No reward configured.", "Status: draft").forEach { rule.onNodeWithText(it).assertExists() }
        // The stand-in answers only once the lock is released, so the pending state can be seen.
        synchronized(StubBackend) {
            rule.onNodeWithText("Submit Quest").performClick()
            rule.onNodeWithText("Submitting...").assertExists()
        }
        waitFor("Status: approved")
        // Also checks StubBackend's own record, read under its lock through stub, not just the
        // screen.
        assertEquals("approved", stub { state.qwest(q.id).status })
    }

    @Test fun showsWhyASubmitIsRefused() {
        // No points are passed, so the preview shows the empty-route note and the server refuses
        // the submission.
        open(draftWithPoints("point_to_point"))
        rule.onNodeWithText("No route points have been added.").assertExists()
        rule.onNodeWithText("Submit Quest").performClick()
        waitFor("The Quest has no route points.")
        // The button is still there after the refusal, so the screen stays on the unsubmitted
        // draft.
        rule.onNodeWithText("Submit Quest").assertExists()
    }
}
