/*
 * Drives the whole app under Robolectric. Each test launches MainActivity through launchApp
 * against StubBackend, finds UI by visible text or semantics role, and checks both the screen and
 * what StubBackend recorded. waitFor polls for a text for up to 20 seconds and prints the
 * semantics tree if it times out. tap and tab wait for a clickable node before clicking. server
 * runs a read or change while holding the StubBackend lock. The current activity is held in app,
 * so a relaunch or the @After hook closes it.
 */
package com.caldazo.app

import android.Manifest
import android.app.Application
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.network.appearanceDataStore
import kotlinx.coroutines.runBlocking
import com.caldazo.stubs.Attempt
import com.caldazo.stubs.Invitation
import com.caldazo.stubs.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Instant

/** The app's jobs run through MainActivity against the stand-in backend (see AppLauncher.kt). */
@RunWith(RobolectricTestRunner::class)
// A tall screen keeps whole screens composed; at 411dp wide a text field in a dialog never settles
// under Robolectric. Native graphics also give these tests a Robolectric sandbox of their own, so the
// app's network client is first set up after the stand-in has started (caldazo.baseUrl).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1600dp")
class MainActivityTest {
    /**
     * An empty rule, because ActivityScenario launches the activity; the rule only finds and
     * drives the Compose content it shows.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private var app: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        app?.close()
    }

    /**
     * Closes any running activity first so only one is live; several tests relaunch as a different
     * user.
     */
    private fun launch(signedInAs: String? = null, link: String? = null) {
        app?.close()
        app = launchApp(signedInAs, link)
    }

    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Catches any Throwable to print the unmerged tree, then rethrows it, so a timeout leaves the
     * screen contents in the output.
     */
    private fun waitFor(text: String, substring: Boolean = false) = try {
        rule.waitUntil(20_000) { shown(text, substring) }
    } catch (e: Throwable) {
        println(rule.onRoot(useUnmergedTree = true).printToString()); throw e
    }

    private fun tap(text: String) {
        // Requiring a click action skips plain labels that carry the same text.
        val button = hasText(text) and hasClickAction()
        rule.waitUntil(20_000) { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling fails when no scrollable parent exists; the failure is ignored and the click
        // still runs.
        runCatching { rule.onNode(button).performScrollTo() }
        rule.onNode(button).performClick()
    }

    private fun tab(label: String) {
        // Matching the Tab role picks the bottom bar item, not a title with the same text.
        val item = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        rule.waitUntil(20_000) { rule.onAllNodes(item).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(item).performClick()
    }

    private fun signIn(username: String) {
        waitFor("Username")
        rule.onNodeWithText("Username").performTextInput(username)
        // The password is the username plus "-pass-1", for example "riley-pass-1"; sign-in works
        // only if StubBackend seeded that password.
        rule.onNodeWithText("Password").performTextInput("$username-pass-1")
        tap("Login")
    }

    /**
     * Takes the same StubBackend lock that launchApp holds while issuing a token.
     */
    private fun <T> server(read: () -> T): T = synchronized(StubBackend) { read() }

    /** The luminance of the colour a text is drawn in, as laid out on screen. */
    private fun textLuminance(text: String): Float {
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the first matching node's layout.
        rule.onAllNodesWithText(text, useUnmergedTree = true)[0].performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        // Below 0.5 means dark text, as on the light scheme; above 0.5 means light text.
        return layouts.first().layoutInput.style.color.luminance()
    }

    @Test
    fun startsWithTheSplashThenLoginWithoutATokenAndHomeWithOne() {
        launch()
        waitFor("CaldaZo")
        waitFor("Username")
        // The splash title must be gone once the login form shows.
        assertFalse(shown("CaldaZo"))
        launch(signedInAs = "riley")
        waitFor("Welcome back, riley!")
    }

    @Test
    fun signsInToHomeAndTheBottomBarReachesEachTabWithFreshData() {
        launch()
        signIn("riley")
        waitFor("Welcome back, riley!")
        tab("Explore")
        waitFor("Explore Qwests")
        waitFor("Harbor Lights Walk")
        tab("Guide")
        waitFor("Qwest Guide")
        tab("Profile")
        waitFor("riley@example.com")
        tab("My A&Qs")
        waitFor("Pick up where you left off.")
        // Until the attempt below is added, the qwest is not listed.
        assertFalse(shown("Beacon Hill Loop"))
        // Changes on the server show up the next time a tab is opened.
        server {
            StubBackend.state.findUser("riley")!!.email = "riley@harbor.example"
            // Changed straight on the server, so seeing them later proves the tabs fetch again.
            StubBackend.state.attempts += Attempt(id = 900, qwestId = 4, userId = 1, startedAt = Instant.now().toString())
        }
        tab("Home")
        waitFor("Welcome back, riley!")
        tab("My A&Qs")
        waitFor("Beacon Hill Loop")
        tab("Profile")
        waitFor("riley@harbor.example")
    }

    @Test
    fun aBetaInviteLinkIsRedeemedAfterSignInAndLandsOnBetaTesting() {
        launch(link = "caldazo://beta-invite/invite-lighthouse")
        // Added after launch but before sign-in; it expires 86,400 seconds (one day) from now.
        server { StubBackend.state.qwest(5).invitations += Invitation("invite-lighthouse", 2, Instant.now().plusSeconds(86_400).toString()) }
        signIn("riley")
        waitFor("Beta Test Quests")
        waitFor("Lighthouse Preview")
        // The redemption must also be recorded on the server.
        assertTrue(server { StubBackend.state.qwest(5).betaTesters.any { it.userId == 1 } })
    }

    @Test
    fun playsAQwestFromExploreToTheCompletedSummaryAndBack() {
        // Check-ins read the device location, which needs this permission.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Each check-in needs the phone at that stop's position. The third stop is at the first
        // stop's coordinates, so the phone goes back there.
        TestBackend.placePhoneAt(42.3588, -71.0638)
        launch(signedInAs = "riley")
        waitFor("Welcome back, riley!")
        tab("Explore")
        waitFor("Harbor Lights Walk")
        // The qwest may be below the fold, so the first scrollable container scrolls to it.
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Beacon Hill Loop"))
        tap("Beacon Hill Loop")
        waitFor("← Back to Explore")
        tap("Start Qwest")
        waitFor("State House Steps")
        tap("✓ Check In")
        waitFor("Acorn Street")
        TestBackend.placePhoneAt(42.3576, -71.0690)
        tap("✓ Check In")
        waitFor("Back at the State House")
        TestBackend.placePhoneAt(42.3588, -71.0638)
        tap("✓ Check In")
        waitFor("Back to My Adventures")
        // Finishing the last stop must mark the attempt completed on the server.
        assertEquals("completed", server { StubBackend.state.attempts.last { it.userId == 1 && it.qwestId == 4 }.status })
        tap("Back to My Adventures")
        waitFor("Pick up where you left off.")
        waitFor("Beacon Hill Loop")
    }

    @Test
    fun theAppearanceModeSwitchesTheThemeAndSurvivesARestart() {
        launch(signedInAs = "riley")
        tab("Profile")
        tap("Settings")
        waitFor("Display Mode")
        // With the stored setting, the text is dark. Picking the third radio option must turn it
        // light.
        assertTrue(textLuminance("Appearance") < 0.5f)
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[2].performClick()
        rule.waitUntil(5_000) { textLuminance("Appearance") > 0.5f }
        try {
            launch(signedInAs = "riley")
            waitFor("Welcome back, riley!")
            // The mode is stored, so a fresh launch must keep the light text.
            rule.waitUntil(5_000) { textLuminance("Welcome back, riley!") > 0.5f }
        } finally {
            // Clears the stored mode so it can't leak into other tests.
            runBlocking { ApplicationProvider.getApplicationContext<Application>().appearanceDataStore.edit { it.clear() } }
        }
    }

    @Test
    fun signsOutFromProfileAndAccountDetailsAndWhenTheServerRevokesTheToken() {
        launch(signedInAs = "riley")
        tab("Profile")
        tap("Sign Out")
        waitFor("Username")
        // Sign Out must also clear the stored token.
        assertNull(AuthTokenStore.getToken())

        launch(signedInAs = "bailey")
        tab("Profile")
        tap("Account Details")
        tap("Delete Account")
        rule.onNodeWithText("Current password").performTextInput("bailey-pass-1")
        rule.onNodeWithText("Type DELETE").performTextInput("DELETE")
        tap("Delete Permanently")
        waitFor("Username")
        // Deleting the account removes the user from the server.
        assertNull(server { StubBackend.state.findUser("bailey") })

        launch(signedInAs = "riley")
        waitFor("Welcome back, riley!")
        // Revoked only on the server. The next tab's requests must send the app back to login and
        // clear the token.
        server { StubBackend.revokeToken(AuthTokenStore.getToken()!!) }
        tab("Profile")
        waitFor("Username")
        assertNull(AuthTokenStore.getToken())
    }

    @Test
    fun onlyTheSeededAdminReachesTheAdminDashboardAndJuneReview() {
        launch(signedInAs = "riley")
        tab("Profile")
        waitFor("riley@example.com")
        // A non-admin user sees no admin entry.
        assertFalse(shown("Admin Dashboard"))

        launch(signedInAs = "avery")
        tab("Profile")
        tap("Admin Dashboard")
        waitFor("Admin Area")
        tap("Open June Qwest Review")
        waitFor("June Qwest Review")
        waitFor("Tidepool Discovery Walk")
    }
}
