/*
 * Checks that HomeScreen shows the signed-in user's stats from view models loaded the way the app
 * loads them after sign-in, and that each navigation entry calls its own callback. Riley starts
 * qwest 2 before the view models load, so there is an active adventure to continue. Each callback
 * appends a label to opened, and the final assertion compares the whole list, which checks both
 * which callback ran and the click order.
 */
package com.caldazo.app.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caldazo.app.TestBackend
import com.caldazo.app.repository.QwestRepository
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.app.viewmodel.MyQwestsViewModel
import com.caldazo.app.viewmodel.ProfileViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class HomeScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun showsTheUsersStatsContinuesAnAdventureAndOpensEachArea() {
        TestBackend.fresh()
        TestBackend.signIn("riley")
        // Started before loadMyQwests so that the active count is 1 and Continue names this qwest
        // (Fork in the Trail).
        runBlocking { QwestRepository().startQwest(2) }
        // As MainActivity does after sign-in.
        val profile = ProfileViewModel().apply { loadProfile() }
        val myQwests = MyQwestsViewModel().apply { loadMyQwests() }
        val opened = mutableListOf<String>()
        rule.setContent {
            CaldaZoTheme(false) {
                // The callbacks are matched to HomeScreen's parameters by position; if the order
                // differs, a label lands under the wrong button and the final list no longer
                // matches.
                HomeScreen(
                    { opened += "explore" }, { opened += "myQwests" }, { opened += "builder" }, { opened += "beta" },
                    { opened += "rewards" }, { opened += "store" }, { opened += "guide" },
                    { opened += "continue ${it.title}" }, { opened += "profile" }, profile, myQwests
                )
            }
        }
        // Waits up to 30 seconds because both view models load asynchronously and Continue appears
        // only once the active adventure has arrived; the assertions that follow do not wait
        // again, so they rely on the profile having loaded by then as well.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Continue").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("A&B Adventures & Quests").assertExists()
        rule.onNodeWithText("Welcome back, riley!").assertExists()
        rule.onNodeWithText("Active Adventures: 1").assertExists()
        rule.onNodeWithText("Completed Adventures: 1").assertExists()
        rule.onNodeWithText("Completed Stops: 3").assertExists()
        rule.onNodeWithText("Fork in the Trail").assertExists()

        // Continue passes the active qwest to its callback, which makes "continue Fork in the
        // Trail" the first entry.
        rule.onNodeWithText("Continue").performClick()
        listOf("Explore Qwests", "My Adventures", "Qwest Builder", "Beta Testing", "Rewards", "Store Credit", "Qwest Guide", "Profile")
            .forEach { rule.onNodeWithText(it).performClick() }
        assertEquals(
            listOf("continue Fork in the Trail", "explore", "myQwests", "builder", "beta", "rewards", "store", "guide", "profile"),
            opened
        )
    }
}
