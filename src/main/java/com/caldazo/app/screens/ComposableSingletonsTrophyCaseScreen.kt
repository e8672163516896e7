/*
 * Supplies three fixed list-item bodies for the trophy case screen: a WQScreenHeader, a bold
 * heading and a loading row. Each is a LazyItemScope extension held in a val of this object, so it
 * is created once on first access and reused on each recomposition. The loading row fills the list
 * width with 24 dp above and below the spinner.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldazo.app.components.WQScreenHeader

/**
 * Capture-free list items shared by the trophy case screen.
 */
object ComposableSingletonsTrophyCaseScreen {
    /**
     * Header title and subtitle, given to WQScreenHeader in positional order.
     */
    internal val headerItem: @Composable LazyItemScope.() -> Unit = {
        WQScreenHeader(
            "Badge Collection",
            "Your earned Quest trophy case."
        )
    }

    /**
     * No colour is given, so the text takes the titleLarge style's colour or, if that is
     * unspecified, the surrounding content colour.
     */
    internal val trophyCaseTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Trophy Case",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
    }

    // Loading indicator centred in a full-width row
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 24.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) { CircularProgressIndicator() }
    }
}
