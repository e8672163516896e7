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
object `ComposableSingletons$ActiveQwestScreenKt` {

    /**
     * RowScope receivers let these labels fill button content slots; the plain () -> Unit values
     * suit title or label parameters instead.
     */
    internal val `lambda$365630454`: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    internal val `lambda$209649912`: @Composable RowScope.() -> Unit = {
        Text("Navigate Back Here")
    }

    internal val `lambda$-1013062140`: @Composable () -> Unit = {
        Text("Been There, Done That", fontWeight = FontWeight.Bold)
    }

    /**
     * The label only states the expected formats; nothing here parses or checks the date or time
     * entered.
     */
    internal val `lambda$-1496955437`: @Composable () -> Unit = { Text("Visit date (YYYY-MM-DD)") }

    internal val `lambda$-990406788`: @Composable () -> Unit = { Text("Visit time (optional, HH:MM)") }

    internal val `lambda$-307367957`: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    internal val `lambda$1316851881`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1867468557`: @Composable () -> Unit = {
        Text("Confirm Previous Visit", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$500606644`: @Composable RowScope.() -> Unit = {
        Text("Confirm BTDT")
    }

    internal val `lambda$1391681266`: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val `lambda$-222624748`: @Composable RowScope.() -> Unit = {
        Text("← Back")
    }

    /**
     * Same text as the label at 70, but they are separate values, so editing one leaves the other
     * unchanged.
     */
    internal val `lambda$750768485`: @Composable RowScope.() -> Unit = {
        Text("Finish Adventure")
    }

    internal val `lambda$1862684032`: @Composable RowScope.() -> Unit = {
        Text("Continue Exploring")
    }

    internal val `lambda$-5204434`: @Composable RowScope.() -> Unit = {
        Text("Finish Adventure")
    }

    /**
     * Runs in a ColumnScope but wraps its own Column, so the 24 dp padding and centered alignment
     * apply whatever the caller's column settings are.
     */
    internal val `lambda$1389568065`: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator()
            Spacer(Modifier.height(12.dp))
            Text("Starting adventure...")
        }
    }

    internal val `lambda$-957358960`: @Composable RowScope.() -> Unit = {
        Text("Try Again")
    }

    /**
     * These three labels set 18 sp explicitly, while the other labels keep the default text size.
     */
    internal val `lambda$1971497413`: @Composable RowScope.() -> Unit = {
        Text("🧭 Navigate", fontSize = 18.sp)
    }

    internal val `lambda$-1736966851`: @Composable RowScope.() -> Unit = {
        Text("📍 Update Distance", fontSize = 18.sp)
    }

    internal val `lambda$833442584`: @Composable RowScope.() -> Unit = {
        Text("✓ Been There, Done That", fontSize = 18.sp)
    }
}
