package com.caldazo.app.screens

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.caldazo.app.TestBackend
import com.caldazo.app.repository.AuthRepository
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.stubs.StubBackend
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun registersThenHandsOnTheVerificationLinkWhichActivatesTheAccount() {
        TestBackend.fresh()
        // Set only by onRegisterSubmit to the recipient address and the verification URL; it stays
        // null while the form is refused.
        var sent: Pair<String, String>? = null
        val clicks = mutableListOf<String>()
        rule.setContent {
            CaldaZoTheme(false) {
                RegisterScreen(
                    onBack = { clicks += "back" },
                    onRegisterSubmit = { recipient, url -> sent = recipient to url },
                    onOpenEmailApp = { clicks += "email app" },
                    onContinueAccountSetup = { clicks += "continue setup" },
                    onBackToLoginAfterSubmit = { clicks += "login" }
                )
            }
        }
        // The click-action matcher narrows the text match to a clickable node. This class has no
        // TALL_SCREEN qualifier, so the button is scrolled into view before each click.
        val submit = rule.onNode(hasText("Create Account") and hasClickAction())
        rule.onNodeWithText("Email").performTextInput("quinn@example.com")
        rule.onNodeWithText("Password").performTextInput("quinn-pass-1")
        rule.onNodeWithText("Confirm Password").performTextInput("quinn-pass-2")
        // Username is still empty and the passwords differ, yet the required-fields message is
        // shown, so that check runs before the password comparison.
        submit.performScrollTo().performClick()
        rule.onNodeWithText("Username, email, and password are required.").assertExists()
        rule.onNodeWithText("Username").performTextInput("quinn")
        submit.performScrollTo().performClick()
        rule.onNodeWithText("Passwords do not match.").assertExists()
        // Neither refused submit reached onRegisterSubmit.
        assertNull(sent)

        rule.onNodeWithText("Confirm Password").performTextClearance()
        rule.onNodeWithText("Confirm Password").performTextInput("quinn-pass-1")
        submit.performScrollTo().performClick()
        // Registration completes asynchronously, so the test idles Compose on each poll until the
        // callback has filled sent.
        TestBackend.await({ rule.waitForIdle(); sent })
        val (recipient, url) = sent!!
        assertEquals("quinn@example.com", recipient)
        // The URL given to the callback must appear in the mail the stub recorded for that
        // address; the stub's sendVerification writes it into the body as "Open <url> …".
        assertTrue(StubBackend.lastMailTo(recipient)!!.body.contains(url))
        rule.onNodeWithText("Open Email App").performClick()
        rule.onNodeWithText("Continue Account Setup").performClick()
        // Only the two tapped buttons fired, in tap order; back and login never did.
        assertEquals(listOf("email app", "continue setup"), clicks)

        val auth = AuthRepository()
        // The account is still pending_verification here, and the stub's api/login refuses any
        // status other than active.
        assertTrue(runBlocking { auth.login("quinn", "quinn-pass-1") }.isFailure)
        // Fetching the link hits the stub's verify-email route, which removes the token from
        // verifyTokens and sets the account active; a second fetch of the same link would get 404.
        URL(url).readText()
        // Signed in as an active account; a new account goes on to accept the User Agreement.
        val signedIn = runBlocking { auth.login("quinn", "quinn-pass-1") }.getOrThrow()
        assertEquals("active", signedIn.accountStatus)
        assertTrue(signedIn.agreementRequired)
    }
}
