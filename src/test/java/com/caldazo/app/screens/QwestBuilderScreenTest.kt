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
import com.caldazo.app.models.Qwest
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.network.QwestDraftStore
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

/** Fresh stand-in state, signed in as the seed's builder "bailey"; the local draft store is ready. */
internal fun signInAsBuilder() {
    StubBackend.start()
    StubBackend.reset()
    val token = synchronized(StubBackend) { StubBackend.state.issueToken(StubBackend.state.findUser("bailey")!!) }
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    runBlocking { AuthTokenStore.initialize(context); AuthTokenStore.setToken(token) }
    QwestDraftStore.initialize(context)
}

internal const val WAIT = 20_000L

internal fun <T> stub(read: StubBackend.() -> T): T = synchronized(StubBackend) { StubBackend.read() }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h6000dp")
class QwestBuilderScreenTest {
    @get:Rule val rule = createComposeRule()
    private val opened = mutableListOf<Qwest>()

    @Before fun setUp() {
        signInAsBuilder()
        rule.setContent { CaldaZoTheme(false) { QwestBuilderScreen({}, { opened += it }, true, QwestBuilderViewModel()) } }
    }

    private fun waitForText(text: String) =
        rule.waitUntil(WAIT) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun listsOwnQwestsAndRestoresAnArchivedOne() {
        stub { state.qwest(4).archived = true }
        rule.onNodeWithText("Refresh").performClick()
        waitForText("Harbor Lights Walk")
        assertEquals(0, rule.onAllNodesWithText("Beacon Hill Loop").fetchSemanticsNodes().size)
        rule.onNodeWithText("Show Archived Quests").performClick()
        waitForText("Beacon Hill Loop")
        rule.onNodeWithText("Restore").performClick()
        rule.waitUntil(WAIT) { !stub { state.qwest(4).archived } && rule.onAllNodesWithText("No archived Quests.").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun createsADraftAfterRefusingAMissingTitleAndOpensIt() {
        rule.onNodeWithText("New Quest").performClick()
        rule.onNodeWithText("Description").performTextInput("Lamps along the water.")
        rule.onNodeWithText("Create Quest Draft").performClick()
        waitForText("A Quest title is required.")
        assertEquals(listOf<Qwest>(), opened)

        rule.onNodeWithText("Quest title").performTextInput("Lamp Route")
        rule.onNodeWithText("Hard").performClick()
        rule.onNodeWithText("Loop").performClick()
        // Travel modes follow difficulty (3) and route type (4) among the radio buttons: walking .. cycling.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[10].performClick()
        rule.onNodeWithText("Select Badge Type").performClick()
        rule.onAllNodesWithText("Story Seeker", substring = true).onLast().performClick()
        rule.onNodeWithText("Create Quest Draft").performClick()
        rule.waitUntil(WAIT) { rule.waitForIdle(); opened.isNotEmpty() }
        val created = opened.single()
        assertEquals(listOf("Lamp Route", "Hard", "loop", "cycling", "2"),
            listOf(created.title, created.difficulty, created.routeType, created.travelMode, created.badgeId.toString()))
        assertEquals("draft", stub { state.qwest(created.id).status })
        assertFalse(rule.onAllNodesWithText("Create Quest Draft").fetchSemanticsNodes().isNotEmpty())
    }
}
