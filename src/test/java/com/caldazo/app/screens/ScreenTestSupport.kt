package com.caldazo.app.screens

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText

/**
 * Robolectric's default screen is 320x470dp; a taller one keeps whole screens on it, so taps reach
 * their nodes. Height only: a set width makes dialogs with text fields never idle (robolectric#8460).
 */
const val TALL_SCREEN = "h1600dp"

/** Waits for a condition, running the main looper meanwhile (plain waitUntil does not under Robolectric). */
fun ComposeContentTestRule.await(condition: () -> Boolean) = waitUntil(30_000) { waitForIdle(); condition() }

fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
