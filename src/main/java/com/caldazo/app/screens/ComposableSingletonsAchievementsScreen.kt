/*
 * Holds prebuilt composable lambdas for the achievements screen: a header item and a loading item
 * for a lazy list, plus content for a column-scoped card. Top-level vals are created once and can
 * be passed to any matching content slot.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldazo.app.components.WQScreenHeader

internal val achievementsHeaderLambda: @Composable LazyItemScope.() -> Unit = {
    WQScreenHeader(
        title = "Achievements",
        subtitle = "Track the milestones earned during your adventures."
    )
}

internal val loadingAchievementsLambda: @Composable LazyItemScope.() -> Unit = {
    LoadingAchievementsCard()
}

/**
 * Scoped to ColumnScope, so it fits a Column-based content slot such as a card; the row fills its
 * width inside 20dp padding.
 */
internal val achievementsCardLambda: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no progress value the indicator spins indefinitely, 16dp away from the message.
        CircularProgressIndicator()
        Text(
            text = "Loading achievements...",
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
