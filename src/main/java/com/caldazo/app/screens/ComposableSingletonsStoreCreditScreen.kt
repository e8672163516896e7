/*
 * Holds four fixed list-item bodies for the store credit screen: a header, a section title, an
 * empty-state line and a footnote. Each is a LazyItemScope extension stored in a val, so it is
 * built once on first access and the same instance is reused.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.caldazo.app.components.WQScreenHeader

/**
 * Capture-free list items shared by the store credit screen.
 */
object ComposableSingletonsStoreCreditScreen {
    /**
     * Screen title and subtitle, passed to WQScreenHeader in that positional order.
     */
    internal val `lambda$_351972891`: @Composable LazyItemScope.() -> Unit = {
        WQScreenHeader(
            "Store Credits",
            "Review your balance and available credit packages."
        )
    }

    /**
     * Colour and type are read from MaterialTheme at composition, so the heading follows the
     * enclosing theme.
     */
    internal val `lambda$1625848093`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Credit Packages",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
    }

    /**
     * Holds no condition itself; the caller decides when this shows instead of package items.
     */
    internal val `lambda$761390648`: @Composable LazyItemScope.() -> Unit = {
        Text("No credit packages are currently offered.")
    }

    /**
     * Muted small footnote; it only displays this text and checks no purchase.
     */
    internal val `lambda$_2141725153`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Store Credits are added after Google Play confirms your purchase.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
