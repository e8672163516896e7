/*
 * Holds fixed composable lambdas for the profile screen: lazy-list items, section titles,
 * delete-dialog labels and card bodies. None of them reads outside state, so each is created once
 * and the same instance is reused on every recomposition. The receiver type decides where each one
 * fits. LazyItemScope lambdas are list items, RowScope lambdas are button content, lambdas with no
 * receiver fill dialog or text-field slots, and ColumnScope lambdas are card bodies.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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

// Shared, capture-free composable lambdas used by the profile screen.
internal object ComposableSingletonsProfileScreen {

    /**
     * Passes a title and a subtitle to WQScreenHeader. Because it is an item lambda, it can be
     * handed straight to a lazy list item.
     */
    internal val headerItem: @Composable LazyItemScope.() -> Unit = {
        WQScreenHeader("Adventure Passport", "Your Fernhollow Outfitters identity, progress, and achievements.")
    }

    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingCard()
    }

    /**
     * The section titles differ only in the string they pass to SectionTitle, which keeps every
     * header on the screen styled the same way.
     */
    internal val questPointsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Quest Points")
    }

    internal val adventureTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Adventure")
    }

    internal val administrationTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Administration")
    }

    internal val accountTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Account")
    }

    internal val dangerZoneTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Danger Zone")
    }

    internal val aboutItem: @Composable LazyItemScope.() -> Unit = {
        AboutCard()
    }

    /**
     * The RowScope receiver matches a button's content slot. This text only labels the action; the
     * deletion itself is wired wherever the lambda is used.
     */
    internal val deletePermanentlyButtonText: @Composable RowScope.() -> Unit = {
        Text("Delete Permanently")
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The dialog title uses the theme's error color to set it apart from ordinary dialog text.
     */
    internal val deleteDialogTitle: @Composable () -> Unit = {
        Text("Delete Fernhollow Outfitters Account", color = MaterialTheme.colorScheme.error)
    }

    internal val currentPasswordLabel: @Composable () -> Unit = {
        Text("Current password")
    }

    /**
     * Names the exact word the user must type; any comparison against that input happens outside
     * this object.
     */
    internal val typeDeleteLabel: @Composable () -> Unit = {
        Text("Type DELETE")
    }

    /**
     * The nested Column adds 20dp of inner padding and an 8dp gap between the title and the
     * version line. Both texts use onSecondaryContainer, so they read against a
     * secondary-container surface.
     */
    internal val aboutCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "About Fernhollow Outfitters",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
            Text(
                text = "Adventure dashboard UI refresh v" + "1.1.51",
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
        }
    }

    /**
     * The Row fills the available width, puts the spinner first and the message 16dp after it, and
     * centers both vertically.
     */
    internal val loadingCardContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                CircularProgressIndicator()
                Text(
                    text = "Loading your adventure passport...",
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        )
    }
}
