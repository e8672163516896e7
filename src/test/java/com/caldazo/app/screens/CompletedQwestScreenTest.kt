/*
 * Plays qwests to their end through the repository as bailey, then passes the finished attempt's
 * fields into CompletedQwestScreen. One test checks the stop count, points and badge, then claims
 * the reward once. Another checks that a beta test play shows its notices and offers no reward.
 * refreshed counts calls to onRewardClaimed and left records onBack.
 */
package com.caldazo.app.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.caldazo.app.TestBackend
import com.caldazo.app.models.QwestAttempt
import com.caldazo.app.repository.QwestRepository
import com.caldazo.app.ui.theme.CaldaZoTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompletedQwestScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private var refreshed = 0
    private var left = false

    @Before
    fun signIn() {
        TestBackend.fresh()
        TestBackend.signIn("bailey")
    }

    /** Plays a qwest to its end through the stand-in, checking in at each stop in turn. */
    private fun play(qwestId: Int, vararg stops: Pair<Double, Double>): QwestAttempt = runBlocking {
        val repository = QwestRepository()
        val started = repository.startQwest(qwestId)
        // The fold ignores the accumulator and returns the attempt from the last check-in. Every
        // check-in uses the started attempt's id, so three stops give the attempt after the third
        // check-in.
        stops.fold(started) { _, (lat, lon) -> repository.checkIn(started.id, lat, lon).attempt }
    }

    private fun show(a: QwestAttempt, title: String) = rule.setContent {
        CaldaZoTheme(false) {
            CompletedQwestScreen(
                attemptId = a.id, attemptTitle = title, completedStopCount = a.completedStops,
                totalStopCount = a.totalStops ?: 0, rewardClaimed = a.rewardClaimed, isBetaTestPlay = a.isBetaTest,
                rewardEligible = a.rewardEligible, rewardIneligibleReason = a.rewardIneligibleReason,
                completedQwestPoints = a.pointsResult, completedQwestBadge = a.badgeResult, difficulty = "easy",
                routeType = a.routeType, backLabel = "Back to Beta Testing", onRewardClaimed = { refreshed++ }, onBack = { left = true }
            )
        }
    }

    /** Waits until the list holds the text, scrolling it into view. */
    private fun waitFor(text: String) = rule.waitUntil(30_000) {
        // performScrollToNode throws while the text is absent, and runCatching turns that into
        // false so waitUntil keeps polling.
        runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    @Test
    fun showsTheSummaryAndClaimsTheRewardOnce() {
        // The three coordinates are qwest 1's stops in order, so the attempt completes 3 of 3.
        show(play(1, 43.6566 to -70.2480, 43.6592 to -70.2530, 43.6650 to -70.2420), "Harbor Lights Walk")
        rule.onNodeWithText("3 of 3 stops completed").assertExists()
        rule.onNodeWithText("+60 Quest Points").assertExists()
        rule.onNodeWithText("Badge earned • Level I").assertExists()
        // The balance and reward lines are scrolled to and waited for, while the earlier lines are
        // asserted directly.
        waitFor("Available balance: 60 Quest Points")
        waitFor("Free coffee at Dockside Cafe")

        rule.onNodeWithText("Claim Reward").performClick()
        waitFor("Reward claimed: Free coffee at Dockside Cafe.")
        rule.onNodeWithText("Reward claimed.").assertExists()
        // After a successful claim the button is gone and onRewardClaimed has fired exactly once.
        rule.onNodeWithText("Claim Reward").assertDoesNotExist()
        assertEquals(1, refreshed)

        waitFor("Back to Beta Testing")
        rule.onNodeWithText("Back to Beta Testing").performClick()
        assertTrue(left)
    }

    @Test
    fun aBetaTestPlayShowsTheNoticeAndWhyNoRewardIsEarned() {
        // Qwest 5 is a Beta Test qwest with two stops, so the attempt comes back as a beta test
        // play.
        show(play(5, 43.6556 to -70.2340, 43.6553 to -70.2345), "Lighthouse Preview")
        rule.onNodeWithText("This was a beta test play of a qwest that is not yet published.").assertExists()
        rule.onNodeWithText("Beta Test plays do not earn Qwest Points.").assertExists()
        waitFor("Beta Test plays do not earn rewards.")
        // A beta test play offers no claim button.
        rule.onNodeWithText("Claim Reward").assertDoesNotExist()
    }
}
