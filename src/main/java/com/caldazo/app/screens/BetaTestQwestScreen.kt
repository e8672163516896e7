/*
 * Shows the beta-test quests available to the user and lets them redeem an invitation code,
 * search, refresh, open a quest, or leave a beta test. The quest list, loading flag, error message
 * and tester stats come from the view model's state flows, so actions go through viewModel and the
 * screen re-renders from what those flows emit. Search text and join code use rememberSaveable and
 * survive configuration changes, while the quest awaiting leave confirmation uses plain remember.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.caldazo.app.components.QwestCard
import com.caldazo.app.components.WQOutlinedButton
import com.caldazo.app.models.Qwest
import com.caldazo.app.viewmodel.QwestBuilderViewModel

@Composable
fun BetaTestQwestsScreen(
    onBackClick: () -> Unit,
    onQwestClick: (Qwest) -> Unit,
    currentUserId: Int?,
    viewModel: QwestBuilderViewModel
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val qwests by viewModel.betaTestQwests.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val betaTesterStats by viewModel.betaTesterStats.collectAsState()
    var searchQuery by rememberSaveable { mutableStateOf("") }
    var joinCode by rememberSaveable { mutableStateOf("") }
    // A non-null value shows the confirmation dialog below and null hides it; because it is not
    // saveable, a pending dialog is lost if the activity is recreated.
    var qwestToLeave by remember { mutableStateOf<Qwest?>(null) }

    // Dismissal and both buttons are blocked while isLoading, so the dialog cannot be closed
    // mid-request; after confirming, it closes when leaveBetaTest invokes its callback.
    qwestToLeave?.let { qwest ->
        AlertDialog(
            onDismissRequest = { if (!isLoading) qwestToLeave = null },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.leaveBetaTest(qwest.id) { qwestToLeave = null } },
                    enabled = !isLoading
                ) { Text(if (isLoading) "Leaving..." else "Leave Beta Test") }
            },
            dismissButton = {
                TextButton(
                    onClick = { qwestToLeave = null },
                    enabled = !isLoading
                ) { Text("Cancel") }
            },
            title = { Text("Leave Beta Test?") },
            text = {
                Text(
                    "${qwest.title} will be removed from your Beta Test queue. Any active attempt will be abandoned. " +
                        "Completed-test history and earned Beta badges will be preserved."
                )
            }
        )
    }

    // Reload the beta test list and tester stats whenever the screen resumes
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.loadBetaTestQwests()
                viewModel.loadBetaTesterStats()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The value returned here is what DisposableEffect runs when lifecycleOwner changes or the
        // screen leaves composition.
        ObserverDisposable(lifecycleOwner, observer)
    }

    // Recomputed only when qwests or searchQuery change. Matching is case-insensitive on the
    // trimmed query, so "  port " matches a title "Portland Walk" or a city "Newport". A blank
    // query keeps every quest, and a null creatorUsername counts as empty. Sorting by the
    // lowercased title puts "apple" before "Banana".
    val filtered = remember(qwests, searchQuery) {
        val query = searchQuery.trim()
        qwests.filter { quest ->
            query.isBlank() ||
                quest.title.contains(query, true) ||
                quest.city.contains(query, true) ||
                quest.stateProvince.contains(query, true) ||
                quest.country.contains(query, true) ||
                (quest.creatorUsername ?: "").contains(query, true)
        }.sortedBy { it.title.lowercase() }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Text(
                "Beta Test Quests",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium
            )
        }

        item {
            WQOutlinedButton("Back to Home", onBackClick)
        }

        item {
            Text(
                "BETA Tester — ${betaTesterStats.completedBetaTests} completed tests",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }

        item {
            OutlinedTextField(
                value = joinCode,
                onValueChange = { joinCode = it },
                label = { Text("Enter private invitation code") },
                supportingText = { Text("Ask the quest creator for an invitation code.") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
        }
        item {
            // isLoading is shared by every view-model action, so any load in progress disables
            // joining, as does a blank code. On success the code is cleared and stats are reloaded
            // so the completed-tests header stays current.
            WQOutlinedButton(
                if (isLoading) "Joining..." else "Join Beta Test",
                { viewModel.redeemBetaInvitation(joinCode, { joinCode = "" ; viewModel.loadBetaTesterStats() }) },
                enabled = !isLoading && joinCode.isNotBlank()
            )
        }

        item {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                label = { Text("Search Beta Test Quests") },
                supportingText = { Text("Search by title, city, state/province, country, or creator.") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
        }

        item {
            // Refresh reloads only the quest list, not the tester stats shown in the header.
            WQOutlinedButton(if (isLoading) "Refreshing..." else "Refresh", viewModel::loadBetaTestQwests, enabled = !isLoading)
        }

        // Shown only when nothing is listed yet; during a refresh with existing quests, the cards
        // stay visible instead.
        if (isLoading && qwests.isEmpty()) {
            item { Text("Loading Beta Test Quests...") }
        }

        errorMessage?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) }
        }

        // Suppressed while loading so the empty message does not flash before results arrive. A
        // whitespace-only query keeps every quest in the filter and also counts as blank here, so
        // the wording stays consistent.
        if (!isLoading && filtered.isEmpty()) {
            item {
                Text(
                    if (searchQuery.isBlank()) "No Beta Test Quests are available to you yet." else "No Beta Test Quests match your search."
                )
            }
        }

        // Quest ids serve as LazyColumn keys so item state follows each quest when the sorted
        // order changes; keys must be unique within the list.
        items(filtered, key = { it.id }) { qwest ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                QwestCard(
                    qwest = qwest,
                    onClick = { onQwestClick(qwest) }
                )
                // The button only stages the quest for the confirmation dialog; leaving happens
                // after the user confirms there.
                if (qwest.canLeaveBetaTest) {
                    WQOutlinedButton("Leave Beta Test", { qwestToLeave = qwest }, enabled = !isLoading)
                }
            }
        }
    }
}
