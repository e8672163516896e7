package com.caldazo.app.screens

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.caldazo.app.ui.theme.CaldaZoTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun showsTheAppNameAndAProgressIndicatorWhileStartupRuns() {
        rule.setContent { CaldaZoTheme(false) { SplashScreen() } }
        rule.onNodeWithText("CaldaZo").assertIsDisplayed()
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertIsDisplayed()
    }
}
