/*
 * Follows one user's trophy case through three states. First comes the progress indicator while
 * the profile request is held up, then the empty message once it loads. Last is the earned badge
 * and its level after that user completes Quest 1 with three check-ins and the profile is loaded
 * again.
 */
package com.caldazo.app.screens

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.caldazo.app.TestBackend
import com.caldazo.app.repository.QwestRepository
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.app.viewmodel.ProfileViewModel
import com.caldazo.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrophyCaseScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun loadingThenEmptyThenTheEarnedBadgeWithItsLevelAfterACompletedQwest() {
        TestBackend.fresh()
        TestBackend.signIn("bailey")
        val viewModel = ProfileViewModel()
        rule.setContent { CaldaZoTheme(false) { TrophyCaseScreen({}, viewModel) } }
        // The stand-in answers nothing while its lock is held, so the profile is still loading.
        synchronized(StubBackend) {
            viewModel.loadProfile()
            rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        }
        // Polls until isLoading turns false.
        TestBackend.await({ !viewModel.isLoading.value }, { it })
        rule.onNodeWithText("No badges yet. Complete a Quest to earn your first one.").assertExists()

        runBlocking {
            val repository = QwestRepository()
            // Starting Quest 1 and checking in at these three coordinates, in this order,
            // completes it for bailey.
            val attempt = repository.startQwest(1)
            repository.checkIn(attempt.id, 43.6566, -70.2480)
            repository.checkIn(attempt.id, 43.6592, -70.2530)
            repository.checkIn(attempt.id, 43.6650, -70.2420)
        }
        // Loaded again so the badge list reflects the completed Quest.
        viewModel.loadProfile()
        TestBackend.await({ viewModel.badges.value.isNotEmpty() }, { it })
        rule.onNodeWithText("Harbor Explorer").assertExists()
        rule.onNodeWithText("Level 1").assertExists()
    }
}
