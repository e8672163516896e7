package com.caldazo.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, non-capturing button and field labels used by the register screen.
 */
internal object ComposableSingletonsRegisterScreen {

    /**
     * Button contents take a RowScope receiver. None of them capture state, so each label is built
     * once and reused on every recomposition.
     */
    val `lambda$585563592`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Open Email App",
        )
    }

    val `lambda$_1208547407`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Continue Account Setup",
        )
    }

    val `lambda$2049409488`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Back to Login",
        )
    }

    /**
     * Field labels have no receiver, so they fit a plain composable slot rather than a row.
     */
    val `lambda$_1342759781`: @Composable () -> Unit = {
        Text(
            text = "Username",
        )
    }

    val `lambda$_2098491452`: @Composable () -> Unit = {
        Text(
            text = "Email",
        )
    }

    val `lambda$155800739`: @Composable () -> Unit = {
        Text(
            text = "Password",
        )
    }

    val `lambda$_1884874366`: @Composable () -> Unit = {
        Text(
            text = "Confirm Password",
        )
    }

    val `lambda$1961250371`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Already Created an Account? Continue Setup",
        )
    }

    /**
     * Same text as the earlier Back to Login label, but a separate instance.
     */
    val `lambda$_925567124`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Back to Login",
        )
    }
}
