/*
 * Keeps the home screen's header and its stats section title as shared LazyItemScope lambdas that
 * can serve as lazy list item content.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.caldazo.app.components.WQScreenHeader

internal val lambdaHomeHeader: @Composable LazyItemScope.() -> Unit = {
    WQScreenHeader(
        title = "A&B Adventures & Quests",
        subtitle = "Adventure awaits."
    )
}

internal val lambdaAdventureStatsTitle: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Adventure Stats")
}
