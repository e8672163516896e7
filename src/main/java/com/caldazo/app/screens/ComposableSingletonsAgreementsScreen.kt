/*
 * Provides a fixed RowScope label for returning to login, suited to a row-scoped slot such as a
 * button's.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backToLoginLambda: @Composable RowScope.() -> Unit = {
    Text("Back to Login")
}
