/*
 * Keeps fixed content for the admin dashboard: two RowScope labels suited to a row-scoped slot
 * such as a button's, and a LazyItemScope title that heads the business roles section of a lazy
 * list.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backToProfileLambda: @Composable RowScope.() -> Unit = {
    Text("Back to Profile")
}

internal val openJuneQwestReviewLambda: @Composable RowScope.() -> Unit = {
    Text("Open June Qwest Review")
}

internal val businessRolesLambda: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Your Business Roles",
        style = MaterialTheme.typography.titleMedium
    )
}
