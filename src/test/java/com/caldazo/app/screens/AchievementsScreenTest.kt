/*
 * Checks that the achievements screen first shows its loading text and then shows beta tester
 * tiers. The tiers come from bailey having finished Beta Test qwest 5 through the repository.
 * Holding the StubBackend lock while composing keeps the stats request unanswered, so the loading
 * state can be asserted. After the lock is released, await runs the main looper until badges
 * arrive.
 */
package com.caldazo.app.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.caldazo.app.TestBackend
import com.caldazo.app.repository.QwestRepository
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.app.viewmodel.QwestBuilderViewModel
import com.caldazo.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AchievementsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun betaTesterTiersShowProgressFromTheCompletedBetaTests() {
        TestBackend.fresh()
        TestBackend.signIn("bailey")
        // bailey plays the Beta Test qwest 5 to its end
        runBlocking {
            val repository = QwestRepository()
            // Starting the attempt and checking in at its two stop coordinates completes qwest 5,
            // giving bailey one completed beta test.
            val attempt = repository.startQwest(5)
            repository.checkIn(attempt.id, 43.6556, -70.2340)
            repository.checkIn(attempt.id, 43.6553, -70.2345)
        }
        val viewModel = QwestBuilderViewModel()
        // The stand-in answers nothing while its lock is held, so the stats are still loading.
        synchronized(StubBackend) {
            rule.setContent { CaldaZoTheme(false) { AchievementsScreen({}, viewModel) } }
            rule.onNodeWithText("Loading achievements...").assertExists()
        }
        // The view model is loading only once the lock is released, so this waits until the badge
        // list is non-empty.
        TestBackend.await({ viewModel.betaTesterStats.value.badges.isNotEmpty() }, { it })
        rule.onNodeWithText("First Beta Test").assertExists()
        rule.onNodeWithText("Unlocked").assertExists()
        // One completed beta test shows as progress 1 of 5 and 1 of 10 on the higher tiers.
        rule.onNodeWithText("1 / 5").assertExists()
        rule.onNodeWithText("1 / 10").assertExists()
    }
}
