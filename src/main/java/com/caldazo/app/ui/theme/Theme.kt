package com.caldazo.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The launcher colours of res/values/colors.xml.
private val Purple200 = Color(0xFFBB86FC)
private val Purple500 = Color(0xFF6200EE)
private val Purple700 = Color(0xFF3700B3)
private val Teal200 = Color(0xFF03DAC5)
private val Teal700 = Color(0xFF018786)

private val LightColors = lightColorScheme(
    primary = Purple500,
    secondary = Teal700,
    tertiary = Purple700
)

private val DarkColors = darkColorScheme(
    primary = Purple200,
    secondary = Teal200,
    tertiary = Purple500
)

/**
 * The light or dark scheme; components read the dark choice back from the background's brightness.
 */
@Composable
fun CaldaZoTheme(
    darkTheme: Boolean,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
