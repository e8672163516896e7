/*
 * bailey creates a private invitation for Beta Test qwest 5 through the view model. riley then
 * uses the code on BetaTestQwestsScreen: before joining, the list is empty. After joining, the
 * qwest appears and opening it passes qwest 5 to the callback. Leaving needs a second tap in a
 * confirmation dialog and empties the list again.
 */
package com.caldazo.app.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.caldazo.app.TestBackend
import com.caldazo.app.models.Qwest
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.app.viewmodel.QwestBuilderViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class BetaTestQwestScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun joinsWithAnInvitationCodeOpensAndLeavesAfterConfirming() {
        TestBackend.fresh()
        TestBackend.signIn("bailey") // the creator of "Lighthouse Preview", in Beta Test
        var code: String? = null
        // The invitation callback runs through the view model, so await idles the main looper
        // until the token is set.
        QwestBuilderViewModel().createBetaInvitation(5) { code = it.token }
        TestBackend.await({ code })
        // The code is redeemed by a different account from the one that created it.
        TestBackend.signIn("riley")
        var opened: Qwest? = null
        rule.setContent { CaldaZoTheme(false) { BetaTestQwestsScreen({}, { opened = it }, 1, QwestBuilderViewModel()) } }
        rule.waitForText("No Beta Test Quests are available to you yet.")

        rule.onNodeWithText("Enter private invitation code").performTextInput(code!!)
        rule.onNodeWithText("Join Beta Test").performClick()
        rule.waitForText("Lighthouse Preview")
        rule.onNodeWithText("Lighthouse Preview").performClick()
        assertEquals(5, opened?.id)

        rule.onNodeWithText("Leave Beta Test").performClick()
        // The dialog's confirm button has the same text as the screen's button.
        // hasAnyAncestor(isDialog()) picks the one inside the dialog.
        rule.onNode(hasText("Leave Beta Test") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("No Beta Test Quests are available to you yet.")
    }
}
