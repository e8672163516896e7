/*
 * Tests ExploreScreen with riley signed in. The first test covers the list of published qwests,
 * which leaves out the Beta Test qwest, plus toggling favourite and saved through the engagement
 * view model and opening a qwest's details. The second test covers the near-me switch, which
 * filters qwests by radius around the simulated phone location. Before each test, engagement is
 * refreshed and the screen is composed, then the setup waits for Beacon Hill Loop as a sign that
 * the list has loaded.
 */
package com.caldazo.app.screens

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.caldazo.app.TestBackend
import com.caldazo.app.models.Qwest
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.app.viewmodel.QwestEngagementViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class ExploreScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * lazy delays creating the view model until signIn, after the backend is reset and riley is
     * signed in.
     */
    private val engagement by lazy { QwestEngagementViewModel() }
    private var selected: Qwest? = null

    @Before
    fun signIn() {
        TestBackend.fresh()
        TestBackend.signIn("riley")
        engagement.refresh()
        rule.setContent { CaldaZoTheme(false) { ExploreScreen(onQwestSelected = { selected = it }, engagementViewModel = engagement) } }
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Beacon Hill Loop").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listsPublishedQwestsTogglesFavoriteAndSavedAndOpensDetails() {
        listOf("Harbor Lights Walk", "Fork in the Trail", "Old Port Collection").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithText("Lighthouse Preview").assertDoesNotExist()

        // Harbor Lights Walk is favourited by riley and bailey; riley takes hers back.
        rule.waitUntil(30_000) { 1 in engagement.favoritedQwestIds.value }
        rule.onNodeWithText("2 ♥").performClick()
        // Waits until exactly two nodes read 1 ♥; Harbor Lights Walk's count has dropped from 2.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("1 ♥").fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("Saved to My List").performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Saved to My List").fetchSemanticsNodes().isEmpty() }
        // Unsaving Harbor Lights Walk leaves riley's saved set empty.
        assertEquals(emptySet<Int>(), engagement.savedQwestIds.value)

        rule.onNodeWithText("Fork in the Trail").performClick()
        // Tapping a list entry passes that qwest, id 2, to onQwestSelected.
        assertEquals(2, selected?.id)
    }

    @Test
    fun nearMeShowsQwestsWithinTheRadiusOfTheLocation() {
        val app = RuntimeEnvironment.getApplication()
        // Permission is granted before near-me is switched on, since the switch reads the phone
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The phone stands at Custom House Wharf, Portland; Beacon Hill Loop is in Boston.
        TestBackend.placePhoneAt(43.6566, -70.2480)

        // The screen's only toggleable node is the near-me switch.
        rule.onNode(isToggleable()).performClick()
        // The phone stands on the stop itself, so the distance reads 0.0 mi.
        waitFor("Nearby: Custom House Wharf — 0.0 mi")
        waitFor("• 4 collection locations within 10 miles", substring = true)
        rule.onNodeWithText("Beacon Hill Loop").assertDoesNotExist()

        // Picking the 5 mi radius still keeps all 4 collection locations, now reported within 5
        // miles.
        rule.onNodeWithText("5 mi").performClick()
        waitFor("• 4 collection locations within 5 miles", substring = true)
    }
}
