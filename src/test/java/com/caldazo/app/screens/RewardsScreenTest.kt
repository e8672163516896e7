/*
 * Checks the rewards screen for two accounts: one claims a ready reward, sees and dismisses the
 * banner, and taps a claimed item; the other sees the empty state. open builds a view model and
 * starts loadRewards before the content is set, and the two callbacks write into selected and
 * reloads for the assertions.
 */
package com.caldazo.app.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.caldazo.app.TestBackend
import com.caldazo.app.models.RewardItem
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.app.viewmodel.RewardsViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Last item passed to the item-tap callback.
     */
    private var selected: RewardItem? = null
    /**
     * Counts calls of the reload callback; one claim must give exactly one.
     */
    private var reloads = 0

    /** Opens the screen as the app's navigation does: the rewards are loaded on the way in. */
    private fun open(username: String) {
        TestBackend.fresh()
        TestBackend.signIn(username)
        val viewModel = RewardsViewModel().apply { loadRewards() }
        rule.setContent {
            CaldaZoTheme(false) { RewardsScreen({ selected = it }, { reloads++ }, viewModel) }
        }
    }

    /**
     * Polls for up to 30 seconds for a node with exactly this text; unlike the shared await
     * helper, it does not call waitForIdle on each poll.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun claimsAReward() {
        open("riley")
        waitFor("Free coffee at Dockside Cafe")
        rule.onNodeWithText("Ready to Claim").assertExists()

        rule.onNodeWithText("Claim Reward").performClick()
        waitFor("Reward claimed: Free coffee at Dockside Cafe.")
        waitFor("Claimed Rewards")
        rule.onNodeWithText("Ready to Claim").assertDoesNotExist()
        assertEquals(1, reloads)

        rule.onNodeWithText("Dismiss").performClick()
        rule.onNodeWithText("Reward claimed: Free coffee at Dockside Cafe.").assertDoesNotExist()

        rule.onNodeWithText("Harbor Lights Walk").performClick()
        // Tapping the claimed reward's Quest passes its item up, and that item carries attempt 1.
        assertEquals(1, selected?.attemptId)
    }

    @Test
    fun aNewUserSeesTheEmptyState() {
        open("avery")
        waitFor("No rewards yet")
    }
}
