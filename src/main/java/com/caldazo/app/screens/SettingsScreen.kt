/*
 * Builds the settings screen as one scrolling list of cards: a display-mode picker whose selection
 * the caller owns, notification switches saved to a private preferences file, switches kept only
 * in composition state, a support contact and a problem-report dialog. Each notification switch
 * reads its starting value from preferences once and writes back on every change. The report
 * dialog keeps its draft category, summary and details in local state, while ProfileViewModel
 * exposes progress, error and confirmation as flows that this screen collects. Every path that
 * opens or closes the dialog resets the draft to category "other" with empty text and calls
 * clearAppIssueMessages. App version and device strings are gathered when the dialog is shown and
 * passed with the draft to submitAppIssue.
 */
package com.caldazo.app.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caldazo.app.components.WQOutlinedButton
import com.caldazo.app.network.AppAppearanceMode
import com.caldazo.app.viewmodel.ProfileViewModel

/**
 * Renders the settings list and, while showAppIssueForm is true, the report dialog on top of it.
 * The appearance mode is hoisted: this function only displays appearanceMode and reports clicks
 * through onAppearanceModeChanged. onBackClick is wired to the last button in the list.
 */
@Composable
fun SettingsScreen(
    appearanceMode: AppAppearanceMode,
    onAppearanceModeChanged: (AppAppearanceMode) -> Unit,
    onBackClick: () -> Unit,
    profileViewModel: ProfileViewModel = viewModel()
) {
    val context = LocalContext.current

    // These three collected flows drive the dialog: submitting disables inputs and dismissal,
    // error and confirmation are shown as text, and a non-null confirmation swaps Submit for
    // Close.
    val isSubmittingAppIssue by profileViewModel.isSubmittingAppIssue.collectAsState()
    val appIssueError by profileViewModel.appIssueError.collectAsState()
    val appIssueConfirmation by profileViewModel.appIssueConfirmation.collectAsState()

    // Keyed on context, so the preferences object is looked up again only when the context
    // changes. MODE_PRIVATE keeps the file readable by this app alone.
    val preferences = remember(context) {
        context.getSharedPreferences(
            "app_settings",
            Context.MODE_PRIVATE
        )
    }

    // The stored value is read only when this state is first created, with true used when the key
    // is absent. Later writes to the same key from elsewhere are not picked up while the screen
    // stays composed.
    var remindersEnabled by remember {
        mutableStateOf(
            preferences.getBoolean(
                "qwest_reminders_enabled",
                true
            )
        )
    }

    var nearbyQwestsEnabled by remember {
        mutableStateOf(
            preferences.getBoolean(
                "nearby_qwests_enabled",
                true
            )
        )
    }

    var rewardNotificationsEnabled by remember {
        mutableStateOf(
            preferences.getBoolean(
                "reward_notifications_enabled",
                true
            )
        )
    }

    // These three switches live only in composition state. Each time the screen enters composition
    // they start at these defaults, and nothing here writes them anywhere.
    var autoStartNavigation by remember { mutableStateOf(false) }
    var shareProfile by remember { mutableStateOf(false) }
    var usageAnalytics by remember { mutableStateOf(true) }
    var showAppIssueForm by remember { mutableStateOf(false) }
    // Must match a value in appIssueCategories, or no category radio button shows as selected.
    var appIssueCategory by remember { mutableStateOf("other") }
    var appIssueMessage by remember { mutableStateOf("") }
    var appIssueDetails by remember { mutableStateOf("") }

    // Each card is its own item, so rows are composed lazily as they scroll into view.
    // navigationBarsPadding keeps the last button clear of the system navigation bar.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            SettingsSectionTitle("Settings")
        }

        item {
            SettingsSectionTitle("Appearance")
        }

        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = "Display Mode",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )

                    Text(
                        text = "Choose system, light, or dark display.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // Rows follow the enum's declaration order. The selected radio is derived from
                    // the appearanceMode parameter, so a click changes nothing on screen until the
                    // caller passes the new mode back in.
                    AppAppearanceMode.entries.forEach { mode ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = appearanceMode == mode,
                                onClick = { onAppearanceModeChanged(mode) }
                            )
                            Text(
                                text = when (mode) {
                                    AppAppearanceMode.SYSTEM -> "Use phone setting"
                                    AppAppearanceMode.LIGHT -> "Light"
                                    AppAppearanceMode.DARK -> "Dark"
                                }
                            )
                        }
                    }
                }
            }
        }

        item {
            SettingsSectionTitle("Notifications")
        }

        item {
            // The handler updates the state first so the switch redraws at once, then saves with
            // apply, which writes in the background without blocking the UI thread. The key string
            // must match the one read above, or the choice is lost on the next visit.
            SettingSwitchCard(
                title = "Adventure Reminders",
                description = "Receive reminders about active adventures.",
                checked = remindersEnabled,
                onCheckedChange = { enabled ->
                    remindersEnabled = enabled

                    preferences
                        .edit()
                        .putBoolean(
                            "qwest_reminders_enabled",
                            enabled
                        )
                        .apply()
                }
            )
        }

        item {
            SettingSwitchCard(
                title = "Nearby Quests",
                description = "Be notified when new adventures are nearby.",
                checked = nearbyQwestsEnabled,
                onCheckedChange = { enabled ->
                    nearbyQwestsEnabled = enabled

                    preferences
                        .edit()
                        .putBoolean(
                            "nearby_qwests_enabled",
                            enabled
                        )
                        .apply()
                }
            )
        }

        item {
            SettingSwitchCard(
                title = "Reward Notifications",
                description = "Receive updates when rewards are available.",
                checked = rewardNotificationsEnabled,
                onCheckedChange = { enabled ->
                    rewardNotificationsEnabled = enabled

                    preferences
                        .edit()
                        .putBoolean(
                            "reward_notifications_enabled",
                            enabled
                        )
                        .apply()
                }
            )
        }

        item {
            SettingsSectionTitle("Navigation")
        }

        item {
            // Held only in autoStartNavigation; the toggle is not written to preferences.
            SettingSwitchCard(
                title = "Auto-Start Navigation",
                description = "Open navigation automatically when starting a stop.",
                checked = autoStartNavigation,
                onCheckedChange = {
                    autoStartNavigation = it
                }
            )
        }

        item {
            SettingsSectionTitle("Location")
        }

        item {
            InformationCard(
                title = "Location Access",
                value = "Managed in your phone settings."
            )
        }

        item {
            SettingsSectionTitle("Privacy")
        }

        item {
            SettingSwitchCard(
                title = "Share Profile",
                description = "Allow other adventurers to view your public profile.",
                checked = shareProfile,
                onCheckedChange = {
                    shareProfile = it
                }
            )
        }

        item {
            SettingSwitchCard(
                title = "Usage Analytics",
                description = "Help improve Example Studio by sharing anonymous usage data.",
                checked = usageAnalytics,
                onCheckedChange = {
                    usageAnalytics = it
                }
            )
        }

        item {
            SettingsSectionTitle("Support")
        }

        item {
            // Tapping the address opens an email app through ContactCard.
            ContactCard(
                title = "Email Support",
                email = "support@caldazo.example"
            )
        }

        item {
            // The draft is reset before the dialog is shown, so it always opens blank with "other"
            // selected and with no leftover view-model messages.
            Card(
                onClick = {
                    appIssueCategory = "other"
                    appIssueMessage = ""
                    appIssueDetails = ""
                    profileViewModel.clearAppIssueMessages()
                    showAppIssueForm = true
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = "Report a Problem",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )

                    Text(
                        text = "Report a bug, crash, account issue, or other app problem.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }

        item {
            Spacer(modifier = Modifier.height(8.dp))
        }

        item {
            WQOutlinedButton("Back to Profile", onBackClick)
        }
    }

    // The dialog exists only while this flag is true. Because the remember below sits inside this
    // branch, it is forgotten when the dialog closes, and the package lookup runs again on the
    // next opening.
    if (showAppIssueForm) {
        val packageInfo = remember(context) {
            // Any exception from the lookup becomes null. Both version fields are then null and
            // are still passed to submitAppIssue.
            runCatching {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                )
            }.getOrNull()
        }

        val appVersionName = packageInfo?.versionName
        // longVersionCode is turned into text, for example 42 becomes "42"; it stays null when
        // packageInfo is null.
        val appVersionCode = packageInfo?.longVersionCode?.toString()

        // For example, release "14" with SDK level 34 gives "Android 14 (SDK 34)".
        val androidVersion = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"

        // Blank parts are dropped before joining, so manufacturer "M" with an empty model gives
        // "M" and not "M ". If both are blank the result is null instead of an empty string.
        val deviceInformation = listOf(
            Build.MANUFACTURER,
            Build.MODEL
        ).filter {
            it.isNotBlank()
        }.joinToString(" ").trim().ifBlank { null }

        // The dialog's slots reflect the same state as the form: inputs are disabled during
        // submission, and the button row depends on whether a confirmation exists.
        AlertDialog(
            onDismissRequest = {
                if (!isSubmittingAppIssue) {
                    showAppIssueForm = false
                    appIssueCategory = "other"
                    appIssueMessage = ""
                    appIssueDetails = ""
                    profileViewModel.clearAppIssueMessages()
                }
            },
            title = {
                Text(text = "Report a Problem")
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(text = "Choose the area affected, then describe what happened.")

                    Text(
                        text = "Category",
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold
                    )

                    // One radio row per entry, in list order. The stored value, not the label, is
                    // what gets submitted.
                    appIssueCategories.forEach { category ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = appIssueCategory == category.value,
                                onClick = {
                                    if (!isSubmittingAppIssue) {
                                        appIssueCategory = category.value
                                        profileViewModel.clearAppIssueMessages()
                                    }
                                },
                                enabled = !isSubmittingAppIssue
                            )

                            Text(text = category.label)
                        }
                    }

                    OutlinedTextField(
                        value = appIssueMessage,
                        onValueChange = {
                            if (it.length <= 120) {
                                appIssueMessage = it
                                profileViewModel.clearAppIssueMessages()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSubmittingAppIssue,
                        label = {
                            Text(text = "Short summary")
                        },
                        supportingText = {
                            Text(text = "${appIssueMessage.length}/120")
                        },
                        singleLine = true
                    )

                    OutlinedTextField(
                        value = appIssueDetails,
                        onValueChange = {
                            if (it.length <= 2000) {
                                appIssueDetails = it
                                profileViewModel.clearAppIssueMessages()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSubmittingAppIssue,
                        label = {
                            Text(text = "Details")
                        },
                        supportingText = {
                            Text(text = "${appIssueDetails.length}/2000")
                        },
                        minLines = 5
                    )

                    Text(
                        text = "App and device information will be included automatically.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    // Error and confirmation are shown independently, so both appear if the view
                    // model sets both.
                    appIssueError?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                    appIssueConfirmation?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // The spinner row is shown only while submitting, alongside the disabled
                    // fields.
                    if (isSubmittingAppIssue) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            CircularProgressIndicator()
                            Text(text = "Submitting problem report...")
                        }
                    }
                }
            },
            confirmButton = {
                if (appIssueConfirmation != null) {
                    Button(
                        onClick = {
                            showAppIssueForm = false
                            appIssueCategory = "other"
                            appIssueMessage = ""
                            appIssueDetails = ""
                            profileViewModel.clearAppIssueMessages()
                        }
                    ) {
                        Text(text = "Close")
                    }
                } else {
                    // The result comes back through the collected flows, not through the trailing
                    // lambda, which is empty here. The button is enabled only when no submission
                    // is running and both texts contain a non-space character, so a summary of "
                    // " keeps it disabled.
                    Button(
                        onClick = {
                            profileViewModel.submitAppIssue(
                                appIssueCategory,
                                appIssueMessage,
                                appIssueDetails,
                                appVersionName,
                                appVersionCode,
                                androidVersion,
                                deviceInformation
                            ) {
                            }
                        },
                        enabled = !isSubmittingAppIssue &&
                            appIssueMessage.isNotBlank() &&
                            appIssueDetails.isNotBlank()
                    ) {
                        Text(text = "Submit")
                    }
                }
            },
            dismissButton = {
                if (appIssueConfirmation == null) {
                    TextButton(
                        enabled = !isSubmittingAppIssue,
                        onClick = {
                            showAppIssueForm = false
                            appIssueCategory = "other"
                            appIssueMessage = ""
                            appIssueDetails = ""
                            profileViewModel.clearAppIssueMessages()
                        }
                    ) {
                        Text(text = "Cancel")
                    }
                }
            }
        )
    }
}

/**
 * Pairs the value that is submitted with the label the user sees.
 */
private data class AppIssueCategoryOption(
    val value: String,
    val label: String
)

/**
 * Display order of the category radios. Values must stay unique, because selection compares only
 * the value and duplicates would be selected together.
 */
private val appIssueCategories = listOf(
    AppIssueCategoryOption("login", "Login"),
    AppIssueCategoryOption("qwest_gameplay", "Quest / Gameplay"),
    AppIssueCategoryOption("builder", "Builder"),
    AppIssueCategoryOption("beta_testing", "Beta Testing"),
    AppIssueCategoryOption("location_gps", "Location / GPS"),
    AppIssueCategoryOption("rewards", "Rewards"),
    AppIssueCategoryOption("account", "Account"),
    AppIssueCategoryOption("performance_crash", "Performance / Crash"),
    AppIssueCategoryOption("other", "Other")
)

/**
 * Bold titleLarge heading that separates the sections of the settings list.
 */
@Composable
fun SettingsSectionTitle(
    title: String
) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onBackground
    )
}

/**
 * A card with a title and description on the left and a Switch on the right. The checked state is
 * supplied by the caller, so the switch moves only when the caller updates its own state in
 * onCheckedChange.
 */
@Composable
private fun SettingSwitchCard(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all width the Switch does not need, so long descriptions
            // wrap instead of pushing the switch off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )

                Text(
                    text = description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange
            )
        }
    }
}

/**
 * A read-only card showing a title and a value in the primary color, with no click handling.
 */
@Composable
fun InformationCard(
    title: String,
    value: String
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )

            Text(
                text = value,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * A card showing an address as a button. Tapping it asks the system for an email app with the
 * address and a fixed subject filled in.
 */
@Composable
fun ContactCard(
    title: String,
    email: String
) {
    val context = LocalContext.current

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )

            TextButton(
                onClick = {
                    val intent = Intent(
                        Intent.ACTION_SENDTO,
                        Uri.parse("mailto:$email")
                    ).apply {
                        putExtra(
                            Intent.EXTRA_SUBJECT,
                            "Example Studio Support"
                        )
                    }

                    try {
                        // When no app can handle the intent, startActivity throws
                        // ActivityNotFoundException; the catch shows a short toast instead of
                        // letting the app crash.
                        context.startActivity(intent)
                    } catch (_: ActivityNotFoundException) {
                        Toast.makeText(context, "No email app is available.", Toast.LENGTH_SHORT).show()
                    }
                },
                contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp)
            ) {
                Text(
                    text = email,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
