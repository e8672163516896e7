/*
 * Walks PendingAccountScreen through checking an unverified account, resending the verification
 * mail and changing the address, all against StubBackend. Each step waits for the server's reply
 * text before the next input, because the later buttons act on the account found by Check Account.
 * The last check reads StubBackend's mail record to confirm a message went to the new address.
 */
package com.caldazo.app.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.caldazo.app.TestBackend
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.stubs.StubBackend
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class PendingAccountScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun checksAnUnverifiedAccountResendsAndUpdatesTheEmail() {
        TestBackend.fresh()
        rule.setContent { CaldaZoTheme(false) { PendingAccountScreen({ _, _ -> }, {}, {}) } }
        rule.onNodeWithText("Nickname or current verification email").performTextInput("pat")
        rule.onNodeWithText("Password").performTextInput("pat-pass-12")
        rule.onNodeWithText("Check Account").performClick()
        rule.waitForText("This account is waiting for email verification.")
        // The screen shows only a masked form of the address, so that is the form asserted here.
        rule.onNodeWithText("Verification email: p***@example.com").assertExists()

        rule.onNodeWithText("Resend Verification Email").performClick()
        rule.waitForText("A new verification email was sent to p***@example.com.")

        // The address is typed in mixed case, while the lookup below uses the all-lowercase form,
        // so the test expects the address to be lowercased before mail is sent.
        rule.onNodeWithText("New verification email").performTextInput("Pat.Walks@Example.com")
        rule.onNodeWithText("Update Email and Send New Link").performClick()
        rule.waitForText("Email updated. A verification email was sent to p***@example.com.")
        assertNotNull(StubBackend.lastMailTo("pat.walks@example.com"))
    }
}
