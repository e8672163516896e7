/*
 * Tests MyQwestsScreen with view models loaded the way the app loads them before showing this
 * screen. show() starts both loads and then composes the screen, sending each of the three
 * selection callbacks into opened as a labelled string. The first test builds riley's history
 * through QwestRepository, with a second completed run of qwest 1 and a newly started qwest 2, and
 * checks how active, completed and saved entries are shown and which callback each one calls. The
 * second test holds StubBackend's lock to see the loading state, then checks the error and the
 * retry.
 */
package com.caldazo.app.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caldazo.app.TestBackend
import com.caldazo.app.models.MyQwestItem
import com.caldazo.app.models.Qwest
import com.caldazo.app.repository.QwestRepository
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.app.viewmodel.MyQwestsViewModel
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
@Config(qualifiers = "w400dp-h3000dp")
class MyQwestsScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * Lazy, so the view models are built on first use in show(), after the test's TestBackend
     * setup, rather than when JUnit creates the test instance.
     */
    private val myQwests by lazy { MyQwestsViewModel() }
    private val engagement by lazy { QwestEngagementViewModel() }
    private val opened = mutableListOf<String>()

    /**
     * The loads start before setContent, so the screen renders whatever state the view models have
     * reached by then.
     */
    private fun show() {
        // As MainActivity's navigateTo(MyQwests) does.
        myQwests.loadMyQwests()
        engagement.refresh()
        rule.setContent {
            CaldaZoTheme(false) {
                MyQwestsScreen(
                    onQwestSelected = { q: Qwest -> opened += "play ${q.title}" },
                    onMyQwestItemSelected = { item: MyQwestItem -> opened += "summary ${item.qwest.title} ${item.attempt.status}" },
                    onSavedQwestSelected = { q: Qwest -> opened += "details ${q.title}" },
                    engagementViewModel = engagement,
                    myQwestsViewModel = myQwests
                )
            }
        }
    }

    /**
     * Uses a substring match because several target texts sit inside longer labels, and polls for
     * up to 30 seconds.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun resumesActiveGroupsCompletedPerQwestAndOpensMyList() {
        TestBackend.fresh()
        TestBackend.signIn("riley")
        runBlocking {
            // Riley walks Harbor Lights Walk a second time, then starts Fork in the Trail.
            val repository = QwestRepository()
            val attempt = repository.startQwest(1)
            // Three check-ins at these coordinates finish the walk, making this the second
            // completion, which the screen shows as "Completed 2 times".
            listOf(43.6566 to -70.2480, 43.6592 to -70.2530, 43.6650 to -70.2420)
                .forEach { (lat, lon) -> repository.checkIn(attempt.id, lat, lon) }
            repository.startQwest(2)
        }
        show()
        waitFor("Completed 2 times")
        waitFor("Old Port Collection")
        // Qwest 2 was only just started, so none of its 4 stops has a check-in yet.
        rule.onNodeWithText("In progress • 0 of 4 stops").assertExists()

        // Active entries open play, completed ones open the summary with the attempt status, and
        // saved ones open details; the assertion below checks each path.
        rule.onNodeWithText("Fork in the Trail").performClick()
        rule.onNodeWithText("Harbor Lights Walk").performClick()
        rule.onNodeWithText("Old Port Collection").performClick()
        assertEquals(
            listOf("play Fork in the Trail", "summary Harbor Lights Walk completed", "details Old Port Collection"),
            opened
        )
    }

    @Test
    fun showsLoadingThenTheErrorAndTriesAgain() {
        TestBackend.fresh()
        // The stand-in answers nothing while the test holds its lock, so the load stays pending.
        synchronized(StubBackend) {
            show()
            rule.onNodeWithText("Loading My Adventures...").assertExists()
        }
        // Signed out: the server refuses the list.
        waitFor("HTTP 401")
        // Signing in only now means the retry succeeds while the first load has already failed.
        TestBackend.signIn("riley")
        rule.onNodeWithText("Try Again").performClick()
        waitFor("Harbor Lights Walk")
        // The error view with Try Again goes away once the list has loaded.
        rule.onNodeWithText("Try Again").assertDoesNotExist()
    }
}
