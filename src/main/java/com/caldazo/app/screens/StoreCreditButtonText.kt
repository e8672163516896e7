package com.caldazo.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Label switches while checkout is pending; price is shown as passed in, a missing one as nothing.
 */
@Composable
fun RowScope.storeCreditButtonText(
    price: String?,
    checkoutInProgress: MutableState<Boolean>
) {
    Text(
        text = if (checkoutInProgress.value) "Preparing checkout..."
        else "Buy ${price.orEmpty()}"
    )
}
