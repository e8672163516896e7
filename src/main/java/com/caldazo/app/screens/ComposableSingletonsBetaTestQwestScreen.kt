/*
 * Fixed pieces of the beta test screen's UI, kept as top-level composable lambdas that are each
 * created once and shared by every caller. Each lambda's receiver type decides where it fits:
 * RowScope ones fit button content, LazyItemScope ones fit lazy list items, and receiver-less ones
 * fit plain slots such as titles, labels and placeholders.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.caldazo.app.components.WQScreenHeader

internal val lambdaLeaveBetaTestTitle: @Composable () -> Unit = {
    Text("Leave Beta Test?")
}

internal val lambdaCancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val lambdaBetaTestingHeader: @Composable LazyItemScope.() -> Unit = {
    WQScreenHeader("Beta Testing", "Test Quests you created, were invited to, or can test for your organization.")
}

internal val lambdaInvitationLinkLabel: @Composable () -> Unit = {
    Text("Invitation link")
}

internal val lambdaPasteInvitationHint: @Composable () -> Unit = {
    Text("Paste a Beta invitation link to join")
}

internal val lambdaSearchBetaTestQuests: @Composable () -> Unit = {
    Text("Search Beta Test Quests")
}

internal val lambdaSearchByTitleHint: @Composable () -> Unit = {
    Text("Search by title, location, or creator")
}

internal val lambdaBetaTestLoadingIndicator: @Composable LazyItemScope.() -> Unit = {
    CircularProgressIndicator()
}
