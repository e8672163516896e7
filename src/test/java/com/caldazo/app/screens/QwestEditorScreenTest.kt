/*
 * Tests QwestEditorScreen on drafts built through the API: saving general fields and restoring an
 * unsaved local draft, adding, editing and reordering route points, branching choices, status
 * changes and deletion, and beta testing. The test and the screen share one QwestBuilderViewModel,
 * so settle() can wait until its isLoading is false and the expected state holds, on screen and in
 * StubBackend. The callbacks record what the screen hands out: changed qwests, test runs,
 * invitations and back presses. shown is Compose state, so setting it to false and back to true
 * removes the editor and composes it again inside one composition.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.caldazo.app.models.BetaInvitation
import com.caldazo.app.models.Qwest
import com.caldazo.app.network.QwestDraftStore
import com.caldazo.app.screens.QwestBuilderTestSupport.WAIT
import com.caldazo.app.screens.QwestBuilderTestSupport.draftWithPoints
import com.caldazo.app.screens.QwestBuilderTestSupport.signInAsBuilder
import com.caldazo.app.screens.QwestBuilderTestSupport.stub
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.app.viewmodel.QwestBuilderViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h9000dp")
class QwestEditorScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Created with the test instance, so each test method gets its own, and passed into the screen
     * so settle can watch its loading flag.
     */
    private val vm = QwestBuilderViewModel()
    private val changed = mutableListOf<Qwest>()
    private val testRuns = mutableListOf<Qwest>()
    private val invitations = mutableListOf<BetaInvitation>()
    private var backs = 0
    /**
     * Compose state, so changing it recomposes; the restore test uses it to remove the editor and
     * compose it again.
     */
    private var shown by mutableStateOf(true)

    @Before fun setUp() = signInAsBuilder()

    private fun open(q: Qwest) = rule.setContent {
        CaldaZoTheme(false) {
            // Each lambda is matched to a QwestEditorScreen parameter by position, so changing the
            // order sends values into the wrong list.
            if (shown) QwestEditorScreen(q, true, {}, { testRuns += it }, { invitations += it }, { changed += it }, { backs++ }, vm)
        }
    }

    /**
     * Substring match, since expected texts sit inside longer labels such as the numbered point
     * rows.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    // waitForIdle lets the main looper run the view model's coroutines between checks.
    private fun settle(done: () -> Boolean) = rule.waitUntil(WAIT) { rule.waitForIdle(); !vm.isLoading.value && done() }
    /**
     * index picks among nodes with the same label, such as the one Edit button on each point row.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()
    /**
     * Reads titles in the order StubBackend stores them, so clones and moves are checked on the
     * server side.
     */
    private fun pointTitles(id: Int) = stub { state.qwest(id).routePoints.map { it.title } }

    @Test fun savesGeneralFieldsAndRestoresTheUnsavedLocalDraft() {
        val q = draftWithPoints("point_to_point")
        open(q)
        settle { has("Status: draft") }
        rule.onNodeWithText("Quest title").performTextReplacement("Dawn Lamps")
        click("Save Quest Details")
        // Both the server copy and the last qwest passed to the changed callback must have the new
        // title.
        settle { stub { state.qwest(q.id).title } == "Dawn Lamps" && changed.lastOrNull()?.title == "Dawn Lamps" }
        rule.onNodeWithText("Description").performTextReplacement("Unsaved words")
        // The unsaved description must reach QwestDraftStore before the editor is removed, or
        // there would be nothing to restore.
        rule.waitUntil(WAIT) { runBlocking { QwestDraftStore.loadGeneralDraft(q.id) }?.description == "Unsaved words" }
        shown = false
        // Lets the removal reach a frame; without it, both writes could land before the next frame
        // and the editor would never leave the composition.
        rule.waitForIdle()
        shown = true
        settle { has("Unsaved changes from this device were restored.") && has("Unsaved words") }
        // The server still holds the original description, so the restored text came only from the
        // local draft.
        assertEquals("Harbor at sunrise.", stub { state.qwest(q.id).description })
    }

    @Test fun addsStartMidpointAndEndWhileTheChecklistTellsWhatIsMissing() {
        val q = draftWithPoints("point_to_point")
        open(q)
        // Monument Square must not be shown yet; it appears only later, from the saved-location
        // list.
        settle { has("✗ Route points: The Quest has no route points.") && has("Monument Square").not() }
        click("Add Start Point")
        settle { has("Latitude") }
        rule.onNodeWithText("Point title").performTextInput("Dock")
        rule.onNodeWithText("Latitude").performTextInput("43.65")
        rule.onNodeWithText("Longitude").performTextInput("-70.25")
        click("Save Point")
        settle { pointTitles(q.id) == listOf("Dock") && !has("Latitude") }
        click("Add Midpoint")
        settle { has("Latitude") }
        // Fills the point from a saved location instead of typed coordinates; the checks below
        // confirm the latitude and description it supplied.
        click("Use Saved Location")
        settle { has("Monument Square") }
        click("Monument Square")
        click("Save Point")
        settle { pointTitles(q.id) == listOf("Dock", "Monument Square") && !has("Latitude") }
        // Compared with delta 0.0, so the saved location's latitude must come through unchanged.
        assertEquals(43.6577, stub { state.qwest(q.id).routePoints[1].latitude }, 0.0)
        assertEquals("Farmers market on Wednesdays", stub { state.qwest(q.id).routePoints[1].description })
        // With only a start point and a midpoint, the checklist still reports the missing end
        // point.
        assertEquals(true, has("✗ End point: The Quest must contain exactly one End point."))
        click("Add End Point")
        settle { has("Latitude") }
        rule.onNodeWithText("Point title").performTextInput("Lookout")
        rule.onNodeWithText("Latitude").performTextInput("43.66")
        rule.onNodeWithText("Longitude").performTextInput("-70.24")
        click("Save Point")
        // Three points with exactly one end point clear the checklist.
        settle { pointTitles(q.id).size == 3 && has("Ready to submit.") }
        click("Test Run")
        // The test-run callback receives the qwest with its points in route order.
        assertEquals(listOf("Dock", "Monument Square", "Lookout"), testRuns.single().routePoints?.map { it.title })
    }

    @Test fun editsClonesMovesAndDeletesAPoint() {
        val q = draftWithPoints("point_to_point", Triple("start", "A", 43.1), Triple("midpoint", "B", 43.2), Triple("end", "C", 43.3))
        open(q)
        // Rows are numbered from 1, so "2. B" is the midpoint, whose Edit button is index 1.
        settle { has("2. B") }
        click("Edit", 1)
        settle { has("Edit B") }
        rule.onNodeWithText("Point title").performTextReplacement("B2")
        click("Save Point")
        settle { pointTitles(q.id) == listOf("A", "B2", "C") && has("2. B2") }
        click("Clone", 1)
        // The clone goes right after its source and becomes row 3.
        settle { pointTitles(q.id) == listOf("A", "B2", "B2 (copy)", "C") && has("3. B2 (copy)") }
        // Index 2 is the third row, the clone; moving it up swaps it with B2.
        click("Move Up", 2)
        settle { pointTitles(q.id) == listOf("A", "B2 (copy)", "B2", "C") && has("2. B2 (copy)") }
        // Index 1 now points at the clone in row 2.
        click("Delete", 1)
        settle { pointTitles(q.id) == listOf("A", "B2", "C") && !has("(copy)") }
    }

    @Test fun savesBranchingRules() {
        val q = draftWithPoints("branching", Triple("start", "Gate", 43.1), Triple("midpoint", "Left", 43.2), Triple("midpoint", "Right", 43.3))
        open(q)
        settle { has("3. Right") }
        click("Story Choices", 0)
        rule.onNodeWithText("Choice prompt").performTextInput("Left or right?")
        click("Next: Left")
        click("Next: Right")
        click("Hide until unlocked")
        click("Save Story Choices")
        settle { has("Leads to: Left, Right") }
        val gate = stub { state.qwest(q.id).routePoints[0] }
        // Gate is the first stored point; the check covers its prompt, the "hidden"
        // lockedVisibility set by Hide until unlocked, and its two next stops.
        assertEquals(listOf("Left or right?", "hidden", "2"), listOf(gate.choicePrompt, gate.lockedVisibility, gate.nextStopIds.size.toString()))
    }

    @Test fun reopensArchivesAndDeletes() {
        val q = draftWithPoints("point_to_point")
        // Set directly in StubBackend so the editor opens on a submitted qwest and offers Reopen.
        stub { state.qwest(q.id).status = "submitted" }
        open(q)
        settle { has("Reopen for Editing") }
        click("Reopen for Editing")
        settle { stub { state.qwest(q.id).status } == "draft" && changed.lastOrNull()?.status == "draft" }
        click("Archive Quest")
        settle { stub { state.qwest(q.id).archived } }
        click("Delete Quest")
        // Delete Quest opens a confirmation, Delete Permanently confirms it, and the editor then
        // calls back once.
        click("Delete Permanently")
        settle { backs == 1 }
        // The qwest is gone from StubBackend entirely, not just archived.
        assertEquals(false, stub { state.qwests.any { it.id == q.id } })
    }

    @Test fun movesToBetaTestManagesTestersAndInvitations() {
        val q = draftWithPoints("point_to_point", Triple("start", "A", 43.1), Triple("end", "C", 43.3))
        open(q)
        settle { has("No Beta testers yet.") }
        click("Move to Beta Test")
        settle { stub { state.qwest(q.id).status } == "beta_test" && has("Status: beta_test") }
        rule.onNodeWithText("Tester username").performTextInput("riley")
        click("Add Beta Tester")
        // riley must appear on screen and be the only stored tester.
        settle { has("riley") && stub { state.qwest(q.id).betaTesters.size } == 1 }
        click("Remove")
        settle { has("No Beta testers yet.") && stub { state.qwest(q.id).betaTesters.isEmpty() } }
        click("Email Invitation Link")
        // The link shown contains the token of the invitation passed to the callback.
        settle { invitations.size == 1 && has("Invitation link: caldazo://beta-invite/${invitations[0].token}") }
        click("Revoke Invitation Links")
        // Every invitation for the qwest must be marked revoked.
        settle { has("Invitation links revoked.") && stub { state.qwest(q.id).invitations.all { it.revoked } } }
    }
}
