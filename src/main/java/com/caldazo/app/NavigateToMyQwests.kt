package com.caldazo.app

import com.caldazo.app.navigation.Screen

/**
 * Lets callers open My Qwests without referring to Screen themselves.
 */
internal fun MainActivity.navigateToMyQwests() {
    navigateTo(Screen.MyQwests)
}
