package com.caldazo.app

import androidx.compose.runtime.MutableState
import com.caldazo.app.navigation.Screen

/**
 * Only switches the screen; no session state is cleared here.
 */
internal suspend fun navigateToLogin(currentScreen: MutableState<Screen>) {
    currentScreen.value = Screen.Login
}
