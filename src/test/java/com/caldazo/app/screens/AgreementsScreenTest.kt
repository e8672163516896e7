/*
 * Logs in as morgan, whose agreement acceptance is pending, and checks that login hands back an
 * agreement token instead of finishing sign-in. The content switches to AgreementsScreen with that
 * token through a Compose state variable. Accept stays disabled until all four toggles are
 * checked. Accepting calls the accepted callback and leaves an access token stored.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.caldazo.app.TestBackend
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.ui.theme.CaldaZoTheme
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class AgreementsScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun loginSendsToTheAgreementWhichAcceptsOnlyWithAllFourBoxesAndSignsIn() {
        TestBackend.fresh()
        // mutableStateOf makes the login callback's assignment recompose the content into
        // AgreementsScreen.
        var agreementToken by mutableStateOf<String?>(null)
        var accepted = false
        rule.setContent {
            CaldaZoTheme(false) {
                val token = agreementToken
                if (token == null) LoginScreen({}, { agreementToken = it }, {})
                else AgreementsScreen(token, { accepted = true }, {})
            }
        }
        rule.onNodeWithText("Username").performTextInput("morgan") // accepted an older version
        rule.onNodeWithText("Password").performTextInput("morgan-pass-1")
        rule.onNodeWithText("Login").performClick()

        rule.waitForText("CaldaZo User Agreement • Version 2025-06")
        // The four toggleable nodes are the agreement boxes, clicked in index order below.
        val boxes = rule.onAllNodes(isToggleable())
        // After each of the first three boxes, Accept & Continue is still disabled.
        repeat(3) {
            boxes[it].performClick()
            rule.onNodeWithText("Accept & Continue").assertIsNotEnabled()
        }
        boxes[3].performClick()
        rule.onNodeWithText("Accept & Continue").assertIsEnabled().performClick()
        rule.await { accepted }
        // fresh() cleared the token, so a stored token now shows that accepting signed morgan in.
        assertTrue(AuthTokenStore.hasToken())
    }
}
