/*
 * Holds the screen's fixed button labels, dialog titles and loading content as composable lambdas
 * stored once on a singleton object, so callers reuse the same values instead of building new
 * lambdas on each recomposition. Each value's receiver type decides where it fits. RowScope
 * lambdas fill button content slots, plain lambdas fill title or label slots, and the ColumnScope
 * lambda fills a column slot. The object keeps no mutable state.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared button labels and dialog content used by the active qwest screen.
object ComposableSingletonsActiveQwestScreen {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
     * directly as button content.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val navigateBackHereLabel: @Composable RowScope.() -> Unit = {
        Text("Navigate Back Here")
    }

    /**
     * Having no receiver lets this go into slots such as a dialog title or a text field label,
     * which take a plain composable lambda.
     */
    internal val btdtTitle: @Composable () -> Unit = {
        Text("Been There, Done That", fontWeight = FontWeight.Bold)
    }

    /**
     * The text only shows the expected format to the user; nothing here parses or checks the
     * entered value.
     */
    internal val visitDateLabel: @Composable () -> Unit = { Text("Visit date (YYYY-MM-DD)") }

    internal val visitTimeLabel: @Composable () -> Unit = { Text("Visit time (optional, HH:MM)") }

    internal val continueLabel: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val confirmVisitTitle: @Composable () -> Unit = {
        Text("Confirm Previous Visit", fontWeight = FontWeight.Bold)
    }

    internal val confirmBtdtLabel: @Composable RowScope.() -> Unit = {
        Text("Confirm BTDT")
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    /**
     * This differs from backLabel only by its leading arrow.
     */
    internal val screenBackLabel: @Composable RowScope.() -> Unit = {
        Text("← Back")
    }

    /**
     * Same text as finishCollectionLabel, but they are separate values, so editing one leaves the other
     * unchanged.
     */
    internal val finishAdventureLabel: @Composable RowScope.() -> Unit = {
        Text("Finish Adventure")
    }

    internal val continueExploringLabel: @Composable RowScope.() -> Unit = {
        Text("Continue Exploring")
    }

    internal val finishCollectionLabel: @Composable RowScope.() -> Unit = {
        Text("Finish Adventure")
    }

    /**
     * This builds its own padded, centered Column, so the spinner and text stay centered whatever
     * alignment the caller's column uses.
     */
    internal val startingAdventureContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator()
            Spacer(Modifier.height(12.dp))
            Text("Starting adventure...")
        }
    }

    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Try Again")
    }

    /**
     * These last three labels set an explicit 18sp size, while the other labels take their size
     * from the surrounding text style.
     */
    internal val navigateLabel: @Composable RowScope.() -> Unit = {
        Text("🧭 Navigate", fontSize = 18.sp)
    }

    internal val updateDistanceLabel: @Composable RowScope.() -> Unit = {
        Text("📍 Update Distance", fontSize = 18.sp)
    }

    internal val btdtButtonLabel: @Composable RowScope.() -> Unit = {
        Text("✓ Been There, Done That", fontSize = 18.sp)
    }
}
