/*
 * Keeps the claim reward button's label as one shared RowScope lambda for button content.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val lambdaClaimRewardButtonText: @Composable RowScope.() -> Unit = {
    Text("Claim Reward")
}
