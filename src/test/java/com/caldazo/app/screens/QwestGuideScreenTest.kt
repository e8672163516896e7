/*
 * Renders the Quest guide screen under Robolectric on a tall screen and drives its search field.
 * It checks that a query narrows the listed sections and that a query matching nothing shows the
 * empty message.
 */
package com.caldazo.app.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.caldazo.app.ui.theme.CaldaZoTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class QwestGuideScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun searchNarrowsTheSections() {
        rule.setContent { CaldaZoTheme(false) { QwestGuideScreen() } }
        rule.onNodeWithText("Getting Started").assertExists()
        // The query is padded with spaces and written in capitals, yet it still finds Loop Quests
        // and hides Getting Started, so matching ignores surrounding spaces and case.
        rule.onNodeWithText("Search guide").performTextReplacement("  LOOP ")
        rule.onNodeWithText("Loop Quests").assertExists()
        rule.onNodeWithText("Getting Started").assertDoesNotExist()
        rule.onNodeWithText("Search guide").performTextReplacement("zeppelin")
        rule.onNodeWithText("No matching guide topics").assertExists()
    }
}
