/*
 * Drives the login screen's forgot-password flow against StubBackend. It requests a code for
 * riley, reads back the code StubBackend recorded, and submits it first with a too-short password
 * and then with a valid one. The same composition then signs in with the new password, which shows
 * the reset changed the stored credential and not just the screen state. The steps must run in
 * this order because each one needs the screen the previous step reached.
 */
package com.caldazo.app.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.caldazo.app.TestBackend
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.stubs.StubBackend
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class ForgotPasswordTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun mailedCodeSetsANewPasswordThatSignsInAndAShortOneIsRefused() {
        TestBackend.fresh()
        var signedIn = false
        // signedIn is flipped by the first LoginScreen callback, and the await at the end polls
        // it, so the test finishes only after the sign-in request succeeds.
        rule.setContent { CaldaZoTheme(false) { LoginScreen({ signedIn = true }, {}, {}) } }
        rule.onNodeWithText("Forgot Password?").performClick()
        rule.onNodeWithText("Username or Email").performTextInput("riley")
        rule.onNodeWithText("Send Code").performClick()
        rule.waitForText("If an account matches, a 6-digit code was sent to its email address.")

        // The code is read from StubBackend, so this must run after Send Code has completed;
        // before that, lastResetCode would return null and !! would throw.
        rule.onNodeWithText("Reset Code").performTextInput(StubBackend.lastResetCode("riley")!!)
        rule.onNodeWithText("New Password").performTextInput("short")
        rule.onNodeWithText("Confirm Password").performTextInput("short")
        rule.onNodeWithText("Reset Password").performClick()
        // "short" has 5 characters, under the 8-character minimum, so the refusal appears and the
        // reset form stays open.
        rule.onNodeWithText("Password must be at least 8 characters.").assertExists()

        // Replacement is needed here because performTextInput would append to the "short" already
        // in the field.
        rule.onNodeWithText("New Password").performTextReplacement("harbor-lamp-7")
        rule.onNodeWithText("Confirm Password").performTextReplacement("harbor-lamp-7")
        rule.onNodeWithText("Reset Password").performClick()
        // The reset form disappearing marks that the server accepted the new password and the
        // screen went back to the login fields.
        rule.await { rule.onAllNodesWithText("Enter Reset Code").fetchSemanticsNodes().isEmpty() }

        rule.onNodeWithText("Username").performTextInput("riley")
        rule.onNodeWithText("Password").performTextInput("harbor-lamp-7")
        rule.onNodeWithText("Login").performClick()
        rule.await { signedIn }
    }
}
