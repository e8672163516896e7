/*
 * Keeps seven fixed text lambdas as object properties, so each is built once and the same instance
 * is passed on every recomposition. The three without a receiver fit plain composable slots; the
 * four with a RowScope receiver fit row content slots such as a Material3 Button body.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Cached Composable lambdas supplied to PendingAccountScreen. */
object ComposableSingletonsPendingAccountScreen {
    internal val lambda1930889207: @Composable () -> Unit = {
        Text("Password")
    }

    /**
     * The RowScope receiver goes unused in the body and only makes the type match a row content
     * slot.
     */
    internal val lambda583559997: @Composable RowScope.() -> Unit = {
        Text("Resend Verification Email")
    }

    internal val lambda632051588: @Composable () -> Unit = {
        Text("Correct Email Address")
    }

    internal val lambda586063836: @Composable RowScope.() -> Unit = {
        Text("Update Email & Send Verification")
    }

    internal val lambda655923402: @Composable RowScope.() -> Unit = {
        Text("Back to Login")
    }

    internal val lambda776839669: @Composable RowScope.() -> Unit = {
        Text("Back to Create Account")
    }

    internal val lambda1009683570: @Composable () -> Unit = {
        Text("Username or Email")
    }

}
