/*
 * Defines fixed text lambdas for the register screen. Each one is built once, when the object is
 * first used, so every recomposition gets the same instance. The RowScope ones match a Material 3
 * button's content slot, and the ones without a receiver match a text field label slot.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, non-capturing button and field labels used by the register screen.
 */
internal object ComposableSingletonsRegisterScreen {

    val openEmailAppText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Open Email App",
        )
    }

    val continueSetupText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Continue Account Setup",
        )
    }

    /**
     * Shows the same text as backToLoginFromFormText but is a separate value, so editing one label
     * leaves the other unchanged.
     */
    val backToLoginText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Back to Login",
        )
    }

    /**
     * It has no receiver, so it fits any slot typed as a plain composable lambda.
     */
    val usernameLabel: @Composable () -> Unit = {
        Text(
            text = "Username",
        )
    }

    val emailLabel: @Composable () -> Unit = {
        Text(
            text = "Email",
        )
    }

    val passwordLabel: @Composable () -> Unit = {
        Text(
            text = "Password",
        )
    }

    val confirmPasswordLabel: @Composable () -> Unit = {
        Text(
            text = "Confirm Password",
        )
    }

    val alreadyCreatedAccountText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Already Created an Account? Continue Setup",
        )
    }

    val backToLoginFromFormText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Back to Login",
        )
    }
}
