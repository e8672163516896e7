/*
 * Compose test of deleting an account as riley. The profile is loaded and awaited before the
 * screen is shown so the name and email render at once. The confirm button stays disabled until
 * both a password and the word DELETE are typed. A wrong password shows an error, does not call
 * sign-out and leaves the account able to log in. The right password calls sign-out once, after
 * which logging in fails.
 */
package com.caldazo.app.screens

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.caldazo.app.TestBackend
import com.caldazo.app.repository.AuthRepository
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.app.viewmodel.ProfileViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountDetailsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun deleteNeedsPasswordAndDeleteTypedAndAWrongPasswordKeepsTheAccount() {
        TestBackend.fresh()
        TestBackend.signIn("riley")
        val viewModel = ProfileViewModel().apply { loadProfile() }
        // await idles the main looper until the profile StateFlow holds a non-null value.
        TestBackend.await({ viewModel.profile.value })
        // Counts calls to the sign-out callback. It must still be 0 after the failed attempt and
        // become 1 after the real deletion.
        var signedOut = 0
        rule.setContent { CaldaZoTheme(false) { AccountDetailsScreen({}, { signedOut++ }, viewModel) } }
        rule.onNodeWithText("riley").assertExists()
        rule.onNodeWithText("Email: riley@example.com").assertExists()

        rule.onNodeWithText("Delete Account").performClick()
        val confirm = rule.onNodeWithText("Delete Permanently")
        rule.onNodeWithText("Current password").performTextInput("not-my-password")
        // A password alone does not enable the confirm button; DELETE must also be typed.
        confirm.assertIsNotEnabled()
        rule.onNodeWithText("Type DELETE").performTextInput("DELETE")
        confirm.assertIsEnabled().performClick()
        // done = { it } makes await wait until the boolean read turns true, here until an error is
        // set.
        TestBackend.await({ viewModel.deleteAccountError.value != null }, { it })
        rule.onNodeWithText("Password is incorrect.").assertExists()
        val auth = AuthRepository()
        // A fresh login with the correct password still succeeds, proving the account survived the
        // wrong-password attempt.
        assertTrue(runBlocking { auth.login("riley", "riley-pass-1") }.isSuccess)
        assertEquals(0, signedOut)

        // The field is cleared first because performTextInput appends to the wrong password
        // already typed.
        rule.onNodeWithText("Current password").performTextClearance()
        rule.onNodeWithText("Current password").performTextInput("riley-pass-1")
        confirm.performClick()
        TestBackend.await({ signedOut == 1 }, { it })
        // After deletion the same credentials no longer log in.
        assertTrue(runBlocking { auth.login("riley", "riley-pass-1") }.isFailure)
    }
}
