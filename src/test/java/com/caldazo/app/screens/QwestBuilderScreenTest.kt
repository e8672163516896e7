/*
 * Holds QwestBuilderTestSupport, the shared setup for the builder, editor and preview tests, and
 * also the tests of QwestBuilderScreen. The support object signs in as bailey, opens
 * QwestDraftStore, reads StubBackend under its lock, and builds drafts directly through the API,
 * so screen tests start from server-side data without driving the creation form. The screen tests
 * check that archived quests are hidden and can be restored, and that the creation form refuses a
 * draft without a title before it creates one and passes it to the open callback.
 */
package com.caldazo.app.screens

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.caldazo.app.models.CreateRoutePointRequest
import com.caldazo.app.models.NewQwestRequest
import com.caldazo.app.models.Qwest
import com.caldazo.app.network.RetrofitClient
import com.caldazo.app.TestBackend
import com.caldazo.app.network.QwestDraftStore
import com.caldazo.app.screens.QwestBuilderTestSupport.WAIT
import com.caldazo.app.screens.QwestBuilderTestSupport.signInAsBuilder
import com.caldazo.app.screens.QwestBuilderTestSupport.stub
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.app.viewmodel.QwestBuilderViewModel
import com.caldazo.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Shared by the builder, editor and preview tests. */
internal object QwestBuilderTestSupport {
    /**
     * A time in milliseconds for waitUntil, shared so every builder-related test polls for the
     * same 20 seconds.
     */
    const val WAIT = 20_000L

    /** Fresh stand-in state, signed in as the seed's builder "bailey"; the local draft store is ready. */
    fun signInAsBuilder() {
        TestBackend.fresh()
        TestBackend.signIn("bailey")
        // Initialised here because the editor tests save and load local drafts through
        // QwestDraftStore.
        QwestDraftStore.initialize(ApplicationProvider.getApplicationContext())
    }

    /**
     * Runs the read while holding StubBackend's lock, so StubBackend cannot answer a request
     * partway through the read or change; holding the same lock is how the preview and list tests
     * keep a request pending.
     */
    fun <T> stub(read: StubBackend.() -> T): T = synchronized(StubBackend) { StubBackend.read() }

    /** A new draft of the signed-in builder with the given (type, title, latitude) points, as the server returns it. */
    fun draftWithPoints(routeType: String, vararg points: Triple<String, String, Double>): Qwest = runBlocking {
        val api = RetrofitClient.qwestApi
        val q = api.createBuilderQwest(NewQwestRequest("Dawn Walk", "Harbor at sunrise.", "Portland", "ME", "US", "Easy", 30, routeType))
        // Points are added in argument order, and every point gets longitude -70.2 and the same
        // fixed fields; that order sets their stop numbering in the screens.
        points.forEach { (type, title, lat) -> api.createBuilderRoutePoint(q.id, CreateRoutePointRequest(type, true, title, null, null, lat, -70.2, 150)) }
        // Fetched again because q was returned before any point existed.
        api.getBuilderQwest(q.id)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h6000dp")
class QwestBuilderScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Collects each qwest passed to the open callback; creating a draft should add exactly one.
     */
    private val opened = mutableListOf<Qwest>()

    @Before fun setUp() = signInAsBuilder()

    /**
     * Builds a new QwestBuilderViewModel for each composition, so each test starts without loaded
     * state.
     */
    private fun open() = rule.setContent { CaldaZoTheme(false) { QwestBuilderScreen({}, { opened += it }, true, QwestBuilderViewModel()) } }

    private fun waitForText(text: String) =
        rule.waitUntil(WAIT) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun listsOwnQwestsAndRestoresAnArchivedOne() {
        // Archived before the screen opens, so the first load leaves qwest 4 (Beacon Hill Loop)
        // out of the default list.
        stub { state.qwest(4).archived = true }
        open()
        waitForText("Harbor Lights Walk")
        assertEquals(0, rule.onAllNodesWithText("Beacon Hill Loop").fetchSemanticsNodes().size)
        rule.onNodeWithText("Show Archived Quests").performClick()
        waitForText("Beacon Hill Loop")
        rule.onNodeWithText("Restore").performClick()
        // Waits for both conditions: StubBackend no longer marks the qwest archived, and the
        // archived section now reports it empty.
        rule.waitUntil(WAIT) { !stub { state.qwest(4).archived } && rule.onAllNodesWithText("No archived Quests.").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun createsADraftAfterRefusingAMissingTitleAndOpensIt() {
        open()
        rule.onNodeWithText("New Quest").performClick()
        rule.onNodeWithText("Description").performTextInput("Lamps along the water.")
        rule.onNodeWithText("Create Quest Draft").performClick()
        // Only a description was entered, so the title check refuses the draft and nothing is
        // opened.
        waitForText("A Quest title is required.")
        assertEquals(listOf<Qwest>(), opened)

        rule.onNodeWithText("Quest title").performTextInput("Lamp Route")
        rule.onNodeWithText("Hard").performClick()
        rule.onNodeWithText("Loop").performClick()
        // Travel modes follow difficulty (3) and route type (4) among the radio buttons: walking .. cycling.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[10].performClick()
        rule.onNodeWithText("Select Badge Type").performClick()
        // Several nodes match the badge name once the picker is open; onLast clicks the last
        // match.
        rule.onAllNodesWithText("Story Seeker", substring = true).onLast().performClick()
        rule.onNodeWithText("Create Quest Draft").performClick()
        // waitForIdle inside the condition lets the view model's coroutines run between polls.
        rule.waitUntil(WAIT) { rule.waitForIdle(); opened.isNotEmpty() }
        val created = opened.single()
        assertEquals(listOf("Lamp Route", "Hard", "loop", "cycling", "2"),
            listOf(created.title, created.difficulty, created.routeType, created.travelMode, created.badgeId.toString()))
        assertEquals("draft", stub { state.qwest(created.id).status })
        // The creation form is gone once the new draft has been opened.
        assertFalse(rule.onAllNodesWithText("Create Quest Draft").fetchSemanticsNodes().isNotEmpty())
    }
}
