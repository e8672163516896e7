/*
 * Shows one Qwest's details screen and connects it to three view models: restart eligibility and
 * restarting, saved and favorite state, and report submission. State flows from each view model
 * are collected into local values, and a launched effect triggers the loads the screen depends on.
 * Local remembered flags control the restart and report dialogs. Button enablement combines busy
 * flags from the view models with the Qwest's public availability and lifetime-collection flags.
 * Report results from the view model drive the success and failure dialogs that follow.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caldazo.app.components.QwestAttemptSummary
import com.caldazo.app.components.QwestBadgeDisplay
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestReportCategories
import com.caldazo.app.viewmodel.QwestDetailsViewModel
import com.caldazo.app.viewmodel.QwestEngagementViewModel
import com.caldazo.app.viewmodel.QwestReportViewModel

@Composable
fun QuestDetailsScreen(
    qwest: Qwest,
    onBackClick: () -> Unit,
    onStartClick: () -> Unit,
    onRestarted: () -> Unit = onStartClick,
    backButtonText: String = "Back to Explore",
    engagementViewModel: QwestEngagementViewModel,
    viewModel: QwestDetailsViewModel = viewModel(),
    reportViewModel: QwestReportViewModel = viewModel()
) {
    val canRestart by viewModel.canRestart.collectAsState()
    val isRestarting by viewModel.isRestarting.collectAsState()
    val restartError by viewModel.restartError.collectAsState()
    val restartLoading by viewModel.restartEligibilityLoading.collectAsState()
    val savedIds by engagementViewModel.savedQwestIds.collectAsState()
    val favoritedIds by engagementViewModel.favoritedQwestIds.collectAsState()
    val favoriteCounts by engagementViewModel.favoriteCounts.collectAsState()
    val busyIds by engagementViewModel.busyQwestIds.collectAsState()
    // The view model's id sets and maps are the source of truth for these flags, so a toggle is
    // reflected here once its flow emits.
    val isSaved = qwest.id in savedIds
    val isFavorited = qwest.id in favoritedIds
    // The view model's count wins when it has an entry for this id; otherwise the count on the
    // Qwest itself is used, e.g. no map entry and qwest.favoriteCount 5 gives 5.
    val favoriteCount = favoriteCounts[qwest.id] ?: qwest.favoriteCount
    val isBusyEngaging = qwest.id in busyIds

    // Reruns when the id or lifetime flag changes. Eligibility is only loaded for non-lifetime
    // Qwests, the same case in which the restart section below is drawn.
    LaunchedEffect(qwest.id, qwest.lifetimeCollection) {
        if (!qwest.lifetimeCollection) viewModel.loadRestartEligibility(qwest.id)
        engagementViewModel.synchronizeQwests(listOf(qwest))
    }

    val isSubmittingReport by reportViewModel.isSubmitting.collectAsState()
    val reportError by reportViewModel.error.collectAsState()
    val reportSuccess by reportViewModel.successMessage.collectAsState()
    // Plain remember holds the dialog and form state for this composition only.
    var showRestartDialog by remember { mutableStateOf(false) }
    var showReportDialog by remember { mutableStateOf(false) }
    var selectedReportCategory by remember { mutableStateOf("") }
    var reportDetails by remember { mutableStateOf("") }

    // safeDrawingPadding is applied outside the scroll, and the 24.dp padding inside it, so the
    // insets stay fixed while the padded content scrolls.
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TextButton(onClick = onBackClick) { Text("← $backButtonText") }
        Spacer(modifier = Modifier.height(16.dp))
        Text(text = qwest.title, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        QwestAttemptSummary(qwest, modifier = Modifier.padding(top = 6.dp))
        Spacer(modifier = Modifier.height(16.dp))
        Text(text = qwest.description, fontSize = 18.sp)
        qwest.badge?.let { badge ->
            Spacer(modifier = Modifier.height(16.dp))
            QwestBadgeDisplay(badge, qwest.difficulty, qwest.routeType, Modifier.fillMaxWidth())
        }
        Spacer(modifier = Modifier.height(24.dp))
        // Blank parts are dropped before joining, e.g. city "Lyon", blank state and country
        // "France" give "Lyon, France"; when all three are blank the line is not shown.
        val locationText = listOf(qwest.city, qwest.stateProvince, qwest.country).filter { it.isNotBlank() }.joinToString(", ")
        if (locationText.isNotBlank()) Text(text = "Location: $locationText")
        // The author line appears only when the username is non-null and not blank.
        qwest.creatorUsername?.takeIf { it.isNotBlank() }?.let { Text(text = "Author: $it") }
        Text(text = "Difficulty: ${qwest.difficulty}")
        Text(text = "Stops: ${qwest.stops}")
        Text(text = "Estimated Time: ${qwest.estimatedMinutes} minutes")
        // A null reward is shown as "None".
        Text(text = "Reward: ${qwest.reward ?: "None"}")
        if (qwest.lifetimeCollection) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = "Lifetime Collection — your progress is kept until you complete the collection.", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        }
        // Non-public Qwests stay viewable here, but Favorite, Start and Restart below check
        // isPubliclyAvailable.
        if (!qwest.isPubliclyAvailable) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = "This Qwest is still in My List, but it is no longer publicly available.", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
        }
        Spacer(modifier = Modifier.height(24.dp))
        // An already favorited Qwest can still be unfavorited after it stops being public; any
        // toggle is blocked while this id is in the busy set.
        OutlinedButton(onClick = { engagementViewModel.toggleFavorite(qwest) }, enabled = !isBusyEngaging && (qwest.isPubliclyAvailable || isFavorited), modifier = Modifier.fillMaxWidth().height(56.dp)) {
            // The favorited label is only shown together with a positive count
            val label = if (isFavorited) "♥ Favorited" else "♡ Favorite"
            // With a count of 3 and favorited this reads "3 ♥ Favorited"; with a count of 0 it
            // reads "♡ Favorite" whatever isFavorited is.
            Text(text = if (favoriteCount > 0) "$favoriteCount $label" else "♡ Favorite")
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Only the busy flag gates this button, so a non-public Qwest can still be removed from My
        // List.
        OutlinedButton(onClick = { engagementViewModel.toggleSaved(qwest) }, enabled = !isBusyEngaging, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text(if (isSaved) "Saved to My List" else "+ My List") }
        Spacer(modifier = Modifier.height(32.dp))
        // Starting is blocked while a restart is in flight.
        Button(onClick = onStartClick, enabled = !isRestarting && qwest.isPubliclyAvailable, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("Start Qwest", fontSize = 18.sp) }
        if (!qwest.lifetimeCollection) {
            // While eligibility loads, a disabled placeholder with a spinner takes the Restart
            // button's place; after loading, the button appears only if canRestart is true.
            if (restartLoading) {
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedButton(onClick = {}, enabled = false, modifier = Modifier.fillMaxWidth().height(56.dp)) { CircularProgressIndicator(modifier = Modifier.size(24.dp)) }
            } else if (canRestart) {
                Spacer(modifier = Modifier.height(12.dp))
                // A stale error from an earlier attempt is cleared before the confirmation dialog
                // opens.
                OutlinedButton(onClick = { viewModel.clearRestartError(); showRestartDialog = true }, enabled = !isRestarting && qwest.isPubliclyAvailable, modifier = Modifier.fillMaxWidth().height(56.dp)) {
                    if (isRestarting) CircularProgressIndicator(modifier = Modifier.size(24.dp)) else Text("Restart Qwest", fontSize = 18.sp)
                }
            }
        }
        // The restart error is shown outside the lifetime check, so it is drawn whenever the view
        // model holds one.
        restartError?.let { error ->
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = error, color = MaterialTheme.colorScheme.error)
        }
        Spacer(modifier = Modifier.height(24.dp))
        OutlinedButton(onClick = { reportViewModel.clearResult(); showReportDialog = true }, enabled = !isSubmittingReport, colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error), modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("Report Qwest") }
        Spacer(modifier = Modifier.height(48.dp))
    }
    // The lifetime check is repeated so the dialog closes if the flag turns true while the dialog
    // is open.
    if (showRestartDialog && !qwest.lifetimeCollection) {
        AlertDialog(
            onDismissRequest = { if (!isRestarting) showRestartDialog = false },
            confirmButton = { TextButton(onClick = { showRestartDialog = false; viewModel.restartQwest(qwest.id, onRestarted) }, enabled = !isRestarting) { Text("Restart Qwest") } },
            dismissButton = { TextButton(onClick = { showRestartDialog = false }, enabled = !isRestarting) { Text("Cancel") } },
            title = { Text("Restart Qwest?") },
            text = { Text("Your current progress on this Qwest will be reset.") }
        )
    }
    if (showReportDialog) {
        // A category is required, and the "other" category also needs non-blank details, e.g.
        // "other" with empty details keeps Submit disabled.
        val canSubmitReport = !isSubmittingReport && selectedReportCategory.isNotBlank() && (selectedReportCategory != "other" || reportDetails.isNotBlank())
        AlertDialog(
            onDismissRequest = { if (!isSubmittingReport) showReportDialog = false },
            confirmButton = { TextButton(onClick = { reportViewModel.submitReport(qwest.id, selectedReportCategory, reportDetails); showReportDialog = false }, enabled = canSubmitReport) { if (isSubmittingReport) CircularProgressIndicator(modifier = Modifier.size(20.dp)) else Text("Submit Report") } },
            dismissButton = { TextButton(onClick = { showReportDialog = false }, enabled = !isSubmittingReport) { Text("Cancel") } },
            title = { Text("Report Qwest") },
            text = {
                Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    Text("Choose the reason that best describes the problem.")
                    Spacer(modifier = Modifier.height(12.dp))
                    // The radio selection stores category.value, which the "other" checks compare
                    // against; category.label is for display only.
                    QwestReportCategories.all.forEach { category -> Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = selectedReportCategory == category.value, onClick = { selectedReportCategory = category.value }); Text(category.label) } }
                    Spacer(modifier = Modifier.height(12.dp))
                    // Input longer than 1000 characters is cut to 1000, so the counter never goes
                    // past 1000/1000.
                    OutlinedTextField(value = reportDetails, onValueChange = { reportDetails = it.take(1000) }, label = { Text(if (selectedReportCategory == "other") "Details (required)" else "Details (optional)") }, supportingText = { Text("${reportDetails.length}/1000") }, minLines = 3, modifier = Modifier.fillMaxWidth())
                }
            }
        )
    }
    // Only OK on success resets the form, and dismissing by tapping outside only clears the
    // result.
    reportSuccess?.let { AlertDialog(onDismissRequest = { reportViewModel.clearResult() }, confirmButton = { TextButton(onClick = { reportViewModel.clearResult(); selectedReportCategory = ""; reportDetails = "" }) { Text("OK") } }, title = { Text("Report Submitted") }, text = { Text(it) }) }
    // A failure clears the result but keeps the form, so reopening the report dialog shows the
    // earlier category and details for another try.
    reportError?.let { AlertDialog(onDismissRequest = { reportViewModel.clearResult() }, confirmButton = { TextButton(onClick = { reportViewModel.clearResult() }) { Text("OK") } }, title = { Text("Report Failed") }, text = { Text(it) }) }
}
