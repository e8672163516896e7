/*
 * Exercises LoginScreen's server picker and credential check against StubBackend. Choosing the
 * second selectable entry must save EMULATOR in ServerSettingsStore and also point RetrofitClient
 * at StubBackend's base URL; only after that do the login requests reach StubBackend. A wrong
 * password must show the server's error text, and the right one must call the sign-in callback and
 * leave a token in AuthTokenStore.
 */
package com.caldazo.app.screens

import android.content.Context
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.caldazo.app.TestBackend
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.network.RetrofitClient
import com.caldazo.app.network.ServerEnvironment
import com.caldazo.app.network.ServerSettingsStore
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class LoginScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun choosesTheEmulatorServerShowsTheServersErrorAndSignsIn() {
        TestBackend.fresh()
        val context = ApplicationProvider.getApplicationContext<Context>()
        ServerSettingsStore.applySavedEnvironment(context) // as at start-up: nothing saved -> PRODUCTION
        var signedIn = false
        rule.setContent { CaldaZoTheme(false) { LoginScreen({ signedIn = true }, {}, {}) } }

        // The entry is picked by position among selectable nodes, so adding or reordering server
        // entries ahead of it changes which one index 1 clicks.
        rule.onAllNodes(isSelectable())[1].performClick() // the EMULATOR entry
        assertEquals(ServerEnvironment.EMULATOR, ServerSettingsStore.getEnvironment(context))
        assertEquals(StubBackend.baseUrl, RetrofitClient.getBaseUrl())

        rule.onNodeWithText("Username").performTextInput("riley")
        rule.onNodeWithText("Password").performTextInput("wrong-pass")
        rule.onNodeWithText("Login").performClick()
        // waitForText is needed because the refusal arrives from an asynchronous request.
        rule.waitForText("Invalid username or password.")

        // Replacement clears "wrong-pass" first; plain text input would append to it.
        rule.onNodeWithText("Password").performTextReplacement("riley-pass-1")
        rule.onNodeWithText("Login").performClick()
        rule.await { signedIn }
        // Checked only after signedIn is true, so the token is read after the successful login has
        // completed.
        assertTrue(AuthTokenStore.hasToken())
    }
}
