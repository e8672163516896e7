/*
 * Picks the background and text colours for a difficulty badge, with a dark or light shade
 * depending on the current theme. Both functions read the theme, so they must run inside
 * composition.
 */
package com.caldazo.app.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

@Composable
fun qwestDifficultyContainerColor(difficulty: String): Color {
    val isDark = isCaldaZoDarkTheme()
    // Trimming and lowercasing lets " Hard " and "HARD" match "hard"; any other value, including
    // an empty string, gets the neutral grey pair.
    return when (difficulty.trim().lowercase()) {
        "easy" -> if (isDark) Color(0xFF163A24) else Color(0xFFE4F6E9)
        "medium" -> if (isDark) Color(0xFF17324A) else Color(0xFFE3F1FB)
        "hard" -> if (isDark) Color(0xFF4A2024) else Color(0xFFFBE7E9)
        else -> if (isDark) Color(0xFF2B2B2B) else Color(0xFFF2F2F2)
    }
}

@Composable
fun qwestDifficultyContentColor(difficulty: String): Color {
    val isDark = isCaldaZoDarkTheme()
    // Uses the same matching as the container colour, so text and background always come from the
    // same branch.
    return when (difficulty.trim().lowercase()) {
        "easy" -> if (isDark) Color(0xFFB8F2C8) else Color(0xFF14532D)
        "medium" -> if (isDark) Color(0xFFB9DFFF) else Color(0xFF174A73)
        "hard" -> if (isDark) Color(0xFFFFC2C7) else Color(0xFF7F1D1D)
        else -> if (isDark) Color(0xFFE5E5E5) else Color(0xFF333333)
    }
}

// Treats the theme as dark when the background colour is less than half as bright as white.
@Composable
private fun isCaldaZoDarkTheme(): Boolean = MaterialTheme.colorScheme.background.luminance() < 0.5f
