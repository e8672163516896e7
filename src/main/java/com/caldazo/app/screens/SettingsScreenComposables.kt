/*
 * Supplies fixed settings and problem-report UI pieces as composable lambda values rather than
 * functions. Each value's receiver type limits where it can be invoked: LazyItemScope for
 * lazy-list items, ColumnScope for card content, RowScope for button slots, and no receiver for
 * plain slots. None takes parameters or reads state, so each always renders the same text.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldazo.app.components.WQScreenHeader

// Static composable content shared by the settings list, the report card and the report dialog.

internal val HeaderContent: @Composable LazyItemScope.() -> Unit = {
    WQScreenHeader(
        title = "Settings",
        subtitle = "Choose how Aspen & Briar works for you."
    )
}

/**
 * Each section title passes only a fixed label to SettingsSectionTitle, so renaming a section
 * means editing its string here.
 */
internal val AppearanceSectionTitle: @Composable LazyItemScope.() -> Unit = {
    SettingsSectionTitle("Appearance")
}

internal val NotificationsSectionTitle: @Composable LazyItemScope.() -> Unit = {
    SettingsSectionTitle("Notifications")
}

internal val NavigationSectionTitle: @Composable LazyItemScope.() -> Unit = {
    SettingsSectionTitle("Navigation")
}

/**
 * The displayed unit is a literal string, not read from any setting, so this card does not change
 * with user choice.
 */
internal val DistanceUnitsOption: @Composable LazyItemScope.() -> Unit = {
    InformationCard("Distance Units", "Miles")
}

internal val PreferredMapAppOption: @Composable LazyItemScope.() -> Unit = {
    InformationCard("Preferred Map App", "Google Maps")
}

internal val PrivacySectionTitle: @Composable LazyItemScope.() -> Unit = {
    SettingsSectionTitle("Privacy")
}

internal val AboutSectionTitle: @Composable LazyItemScope.() -> Unit = {
    SettingsSectionTitle("About")
}

internal val AppInformation: @Composable LazyItemScope.() -> Unit = {
    InformationCard("Aspen & Briar", "Android development build")
}

/**
 * The receiver scope goes unused because a new Column is built inside it, giving 20dp padding on
 * all sides and a 6dp gap between the two texts.
 */
internal val ReportProblemContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            text = "Report App Problem",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface
        )

        // onSurfaceVariant with bodyMedium sets this description below the bold onSurface title.
        Text(
            text = "Send a problem report directly to Aspen & Briar support.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

internal val SupportContact: @Composable LazyItemScope.() -> Unit = {
    ContactCard(
        title = "Contact Support",
        email = "support@appsupport.example"
    )
}

/**
 * These three have no receiver, so they fit slots that take a plain composable lambda.
 */
internal val Title: @Composable () -> Unit = {
    Text("Report App Problem")
}

internal val SummaryField: @Composable () -> Unit = {
    Text("Short summary")
}

internal val DetailsField: @Composable () -> Unit = {
    Text("Problem details")
}

/**
 * ConfirmButton and Confirm both fit RowScope button slots but show different labels, so callers
 * must pick the right one.
 */
internal val ConfirmButton: @Composable RowScope.() -> Unit = {
    Text("Done")
}

internal val Confirm: @Composable RowScope.() -> Unit = {
    Text("Submit Report")
}

/**
 * Dismiss shows a fixed cancel label and does no dismissing itself.
 */
internal val Dismiss: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
