/*
 * Provides three fixed lazy-list item bodies: a page header and two placeholder cards, one for no
 * route points and one for no reward. Each is stored once as an object property, so the same
 * lambda is reused across recompositions. Their LazyItemScope receiver lets them be passed
 * straight to an item call.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldazo.app.components.WQScreenHeader

/** Cached Composable lambdas supplied to PreviewQwestScreen. */
object ComposableSingletonsPreviewQwestScreen {
    /**
     * Placeholder card that spans the full list width and states that no route points exist.
     */
    internal val noRoutePointsItem: @Composable LazyItemScope.() -> Unit = {
        Card(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "No route points have been added." ,
                modifier = Modifier.padding(20.dp),
            )
        }
    }

    internal val noRewardItem: @Composable LazyItemScope.() -> Unit = {
        Card(modifier = Modifier.fillMaxWidth()) {
            // Stacks the title and message with 8 dp between them inside 20 dp padding, the same
            // padding as the route-point card.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(20.dp),
            ) {
                Text(
                    text = "Reward" ,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Text(text = "No reward configured." )
            }
        }
    }

    /**
     * Passes fixed title and subtitle strings to WQScreenHeader, so changing the wording means
     * editing this lambda.
     */
    internal val headerItem: @Composable LazyItemScope.() -> Unit = {
        WQScreenHeader(
            title = "Preview Quest" ,
            subtitle = "Review the adventurer experience before submission.",
        )
    }

}
