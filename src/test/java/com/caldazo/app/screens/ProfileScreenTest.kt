/*
 * Checks ProfileScreen for riley: identity, stats and the quest-point history from a loaded
 * ProfileViewModel, followed by every link's callback. The view model finishes loading before the
 * screen is composed, so the values need no wait. The screen scrolls, so show() scrolls each text
 * into view before returning its node. Links are clicked in a fixed order, and the list of labels
 * checks that order as well as the routing. isAdmin is Compose state, so flipping it recomposes
 * the screen and reveals the admin link.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.caldazo.app.TestBackend
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.app.viewmodel.ProfileViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun showsIdentityStatsAndQuestPointsAndEveryLinkCallsItsCallback() {
        TestBackend.fresh()
        TestBackend.signIn("riley")
        val viewModel = ProfileViewModel().apply { loadProfile() }
        // Blocks until isLoading becomes false, so the values asserted below are present at the
        // first composition.
        TestBackend.await({ viewModel.isLoading.value }, { !it })
        val clicks = mutableListOf<String>()
        // Held in mutableStateOf so that setting it to true later recomposes ProfileScreen.
        var isAdmin by mutableStateOf(false)
        rule.setContent {
            CaldaZoTheme(false) {
                ProfileScreen(
                    { clicks += "sign out" }, { clicks += "settings" }, { clicks += "achievements" },
                    { clicks += "trophies" }, { clicks += "my qwests" }, { clicks += "account" },
                    { clicks += "deleted" }, isAdmin, { clicks += "admin" }, viewModel
                )
            }
        }
        val list = rule.onNode(hasScrollAction())
        // Scrolls the single scrollable node until a child with this text is reached, then looks
        // that text up, so entries lower in the list are in view before they are checked or
        // clicked.
        fun show(text: String) = list.performScrollToNode(hasText(text)).let { rule.onNodeWithText(text) }

        show("riley@example.com").assertExists()
        rule.onNodeWithText("riley").assertExists()
        show("Completed adventures").assert(hasText("1"))
        show("Completed stops").assert(hasText("3"))
        // 40 matches the 60 earned for Harbor Lights Walk minus the 20 spent on the hint bundle,
        // both asserted below.
        show("40 available").assertExists()
        show("Spent").assert(hasText("20"))
        show("Completed Harbor Lights Walk").assert(hasText("60"))
        show("Hint bundle").assert(hasText("-20"))

        for (link in listOf("Achievements", "Trophy Case", "My Adventures", "Settings", "Account Details", "Sign Out")) {
            show(link).performClick()
        }
        assertEquals(listOf("achievements", "trophies", "my qwests", "settings", "account", "sign out"), clicks)
        // Hidden while isAdmin is false; the same link appears after the state is flipped on the
        // next line.
        rule.onNodeWithText("Admin Dashboard").assertDoesNotExist()
        isAdmin = true
        show("Admin Dashboard").performClick()
        assertEquals("admin", clicks.last())
    }
}
