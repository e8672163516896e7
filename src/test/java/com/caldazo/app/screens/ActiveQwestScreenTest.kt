/*
 * Drives ActiveQwestScreen for two seeded qwests while moving the simulated phone location. Qwest
 * 1 is a linear route: a check-in from far away is refused, and check-ins at each stop advance to
 * the next and end by handing off the attempt. Qwest 3 is an open collection: the player picks
 * stops, records a past visit whose date is validated, checks in at another stop and finishes
 * early. Each test starts with a fresh backend, riley signed in and fine location granted.
 * handedOff stays null until onAttemptCompleted fires, which marks the end of the attempt.
 */
package com.caldazo.app.screens

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.caldazo.app.TestBackend
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestAttempt
import com.caldazo.app.ui.theme.CaldaZoTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActiveQwestScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private var handedOff: QwestAttempt? = null

    @Before
    fun signIn() {
        TestBackend.fresh()
        TestBackend.signIn("riley")
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Only the id and title vary between tests; the remaining Qwest fields are fixed.
     */
    private fun play(id: Int, title: String) = rule.setContent {
        CaldaZoTheme(false) {
            ActiveQwestScreen(
                quest = Qwest(id, title, "", 3, null, "easy", 30, "Portland", active = true, imageUrl = null),
                onBack = {}, onStopCompleted = {}, onAttemptCompleted = { handedOff = it }
            )
        }
    }

    /**
     * Polls the semantics tree for up to 30 seconds. substring = true matches partial text such as
     * a distance line whose number varies.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The screen scrolls, so the node is scrolled into view before the click.
     */
    private fun scrollAndTap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun press(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun playsALinearQwestFromFarAwayToTheLastStop() {
        TestBackend.placePhoneAt(43.6700, -70.2480) // due north of the first stop, about 4,900 ft away
        play(1, "Harbor Lights Walk")
        waitFor("Custom House Wharf")
        // The phone is on the stop's longitude and north of it, so the stop lies due south at
        // bearing 180°.
        waitFor("ft away • Bearing 180°", substring = true)

        scrollAndTap("✓ Check In")
        // At about 4,900 ft the check-in is refused with the 150 ft radius message.
        waitFor("Check in within 150 ft of the stop.", substring = true)

        // The phone is placed on the first stop's own coordinates, so the check-in succeeds.
        TestBackend.placePhoneAt(43.6566, -70.2480)
        scrollAndTap("✓ Check In")
        waitFor("Checked in at Custom House Wharf!")
        waitFor("Fore Street Lamp")
        // One of three stops done does not complete the attempt.
        assertNull(handedOff)

        TestBackend.placePhoneAt(43.6592, -70.2530)
        scrollAndTap("✓ Check In")
        waitFor("Eastern Promenade")
        TestBackend.placePhoneAt(43.6650, -70.2420)
        scrollAndTap("✓ Check In")
        // waitForIdle inside the loop lets composition and the check-in call settle before
        // handedOff is tested again.
        rule.waitUntil(30_000) { rule.waitForIdle(); handedOff != null }
        assertEquals("completed", handedOff!!.status)
        // All three stops of the linear qwest count as completed.
        assertEquals(3, handedOff!!.completedStops)
    }

    @Test
    fun choosesStopsRecordsAPastVisitAndFinishesAnOpenCollection() {
        TestBackend.placePhoneAt(43.6572, -70.2550)
        play(3, "Old Port Collection")
        waitFor("Choose Your Next Destination")
        scrollAndTap("Whale Mural")
        waitFor("✓ Been There, Done That")

        scrollAndTap("✓ Been There, Done That")
        // Free text instead of a YYYY-MM-DD date is rejected with the message awaited below.
        rule.onNodeWithText("Visit date (YYYY-MM-DD)").performTextReplacement("last spring")
        press("Continue")
        press("Confirm BTDT")
        waitFor("Enter a past visit date as YYYY-MM-DD.")

        scrollAndTap("✓ Been There, Done That")
        // A well-formed past date is accepted and the visit is recorded.
        rule.onNodeWithText("Visit date (YYYY-MM-DD)").performTextReplacement("2025-01-15")
        press("Continue")
        press("Confirm BTDT")
        waitFor("Recorded your earlier visit to Whale Mural.")

        scrollAndTap("Fisher Mural")
        waitFor("✓ Check In")
        scrollAndTap("✓ Check In")
        waitFor("Continue Exploring")
        // Continuing to explore keeps the attempt open, so nothing is handed off yet.
        press("Continue Exploring")
        assertNull(handedOff)
        scrollAndTap("Finish Adventure")
        rule.waitUntil(30_000) { rule.waitForIdle(); handedOff != null }
        // Finishing early hands off 2 completed stops: Whale Mural by the past visit and Fisher
        // Mural by the check-in.
        assertEquals(2, handedOff!!.completedStops)
    }
}
