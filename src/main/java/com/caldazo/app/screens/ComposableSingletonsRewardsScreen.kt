/*
 * Holds the fixed parts of the rewards list: a header item and an empty-state item for a lazy
 * list, plus the column content of the empty-state card. The ColumnScope receiver on the card
 * content matches a Material 3 Card's content slot.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.caldazo.app.components.WQScreenHeader

/**
 * Shared, non-capturing pieces of the rewards screen: the header, the empty-state item
 * and the content of the empty-state card.
 */
internal object ComposableSingletonsRewardsScreen {

    /**
     * Passes the title and subtitle by position, so they rely on WQScreenHeader's parameter order.
     */
    val headerItem: @Composable LazyItemScope.() -> Unit = {
        WQScreenHeader(
            "Rewards",
            "Claim prizes and review rewards you have earned.",
        )
    }

    val emptyRewardsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyRewardsCard()
    }

    /**
     * Nests its own Column inside the receiving ColumnScope, so the 24dp padding and horizontal
     * centring apply to both texts together.
     */
    val emptyRewardsCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "No rewards yet",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The Column centres each Text as a whole, while textAlign centres the lines inside
            // it, which matters when this longer message wraps.
            Text(
                text = "Complete an adventure to earn your first reward.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
