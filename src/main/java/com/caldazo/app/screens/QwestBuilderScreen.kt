package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldazo.app.components.QwestBadgeSelector
import com.caldazo.app.components.QwestCard
import com.caldazo.app.components.QwestTravelModeSelector
import com.caldazo.app.components.WQOutlinedButton
import com.caldazo.app.components.WQScreenHeader
import com.caldazo.app.models.Qwest
import com.caldazo.app.network.GeneralQwestDraft
import com.caldazo.app.viewmodel.QwestBuilderViewModel

val builderDifficultyOptions = listOf("Easy" to "Easy", "Medium" to "Medium", "Hard" to "Hard")

val builderRouteTypeOptions = listOf(
    "point_to_point" to "Point to Point",
    "loop" to "Loop",
    "branching" to "Branching (Choose Your Own Adventure)",
    "open_collection" to "Open Collection"
)

/**
 * The builder's own Quests, the archived ones (restore), and the form for a new draft. onOpenInEditor
 * opens a Quest in the editor: a new draft as soon as it is created, or any Quest tapped in the list.
 */
@Composable
fun QwestBuilderScreen(
    onBack: () -> Unit,
    onOpenInEditor: (Qwest) -> Unit,
    canSelfPublish: Boolean,
    viewModel: QwestBuilderViewModel
) {
    val qwests by viewModel.qwests.collectAsState()
    val archivedQwests by viewModel.archivedQwests.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val badgeCatalog by viewModel.badgeCatalog.collectAsState()
    var showCreateForm by remember { mutableStateOf(false) }
    var showArchived by remember { mutableStateOf(false) }
    // The new draft's fields; numbers stay text until the draft is created.
    var form by remember { mutableStateOf(GeneralQwestDraft(travelMode = "walking")) }
    var routeType by remember { mutableStateOf("point_to_point") }

    LaunchedEffect(viewModel) {
        viewModel.loadQwests()
        viewModel.loadBadgeCatalog()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { WQScreenHeader("Quest Builder", "Create Quests, then add their route in the editor.") }
        item { WQOutlinedButton("Back to Home", onBack) }
        item {
            Text(
                if (canSelfPublish) "Your account can publish finished Quests directly."
                else "Finished Quests are submitted for review before they are published."
            )
        }
        errorMessage?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) }
        }

        item { WQOutlinedButton(if (showCreateForm) "Hide New Quest Form" else "New Quest", { showCreateForm = !showCreateForm }) }
        if (showCreateForm) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionTitle("New Quest")
                    BuilderField("Quest title", form.title) { form = form.copy(title = it) }
                    BuilderField("Description", form.description) { form = form.copy(description = it) }
                    BuilderField("City or general area", form.city) { form = form.copy(city = it) }
                    BuilderField("State / Province", form.stateProvince) { form = form.copy(stateProvince = it) }
                    BuilderField("Country", form.country) { form = form.copy(country = it) }
                    BuilderField("Estimated minutes", form.estimatedMinutes) { form = form.copy(estimatedMinutes = it) }
                    BuilderOptionChoices("Difficulty", builderDifficultyOptions, form.difficulty) { form = form.copy(difficulty = it) }
                    BuilderOptionChoices("Route Type", builderRouteTypeOptions, routeType) { routeType = it }
                    if (routeType == "open_collection") {
                        BuilderField("Completion required (locations)", form.requiredMidpoints) { form = form.copy(requiredMidpoints = it) }
                    }
                    QwestTravelModeSelector(form.travelMode, { form = form.copy(travelMode = it) })
                    BuilderCheckRow("Allow Been There, Done That visits", form.allowBtdt) { form = form.copy(allowBtdt = it) }
                    QwestBadgeSelector(
                        badges = badgeCatalog,
                        selectedBadgeId = form.badgeId,
                        difficulty = form.difficulty,
                        routeType = routeType,
                        onBadgeSelected = { form = form.copy(badgeId = it) }
                    )
                    Button(
                        onClick = {
                            viewModel.createDraft(
                                title = form.title.trim(),
                                description = form.description.trim(),
                                city = form.city.trim(),
                                stateProvince = form.stateProvince.trim(),
                                country = form.country.trim(),
                                difficulty = form.difficulty,
                                estimatedMinutes = form.estimatedMinutes.trim().toIntOrNull() ?: 0,
                                routeType = routeType,
                                travelMode = form.travelMode,
                                requiredMidpoints = form.requiredMidpoints.trim().toIntOrNull(),
                                allowBtdt = form.allowBtdt,
                                badgeId = form.badgeId
                            ) { created ->
                                // The entries are kept when creation fails; a created draft opens in
                                // the editor with a fresh form left behind.
                                form = GeneralQwestDraft(travelMode = "walking")
                                routeType = "point_to_point"
                                showCreateForm = false
                                onOpenInEditor(created)
                            }
                        },
                        enabled = !isLoading,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(if (isLoading) "Creating..." else "Create Quest Draft") }
                }
            }
        }

        item { SectionTitle("My Quests") }
        item { WQOutlinedButton(if (isLoading) "Refreshing..." else "Refresh", LoadQwestsReference(viewModel), enabled = !isLoading) }
        if (!isLoading && qwests.isEmpty()) {
            item { Text("You have not created any Quests yet.") }
        }
        items(qwests, key = { "qwest-${it.id}" }) { qwest ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                QwestCard(qwest = qwest, onClick = { onOpenInEditor(qwest) })
                Text("Status: ${qwest.status}", style = MaterialTheme.typography.bodySmall)
            }
        }

        item {
            WQOutlinedButton(
                if (showArchived) "Hide Archived Quests" else "Show Archived Quests",
                {
                    showArchived = !showArchived
                    if (showArchived) viewModel.loadArchivedQwests()
                }
            )
        }
        if (showArchived) {
            if (!isLoading && archivedQwests.isEmpty()) {
                item { Text("No archived Quests.") }
            }
            items(archivedQwests, key = { "archived-${it.id}" }) { qwest ->
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    QwestCard(qwest = qwest, onClick = {})
                    WQOutlinedButton("Restore", { viewModel.restoreQwest(qwest.id) {} }, enabled = !isLoading)
                }
            }
        }
    }
}

@Composable
fun BuilderField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * One labelled radio row per (value, label) option.
 */
@Composable
fun BuilderOptionChoices(
    title: String,
    options: List<Pair<String, String>>,
    selected: String,
    onSelected: (String) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        options.forEach { (value, label) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = selected == value, onClick = { onSelected(value) }, role = Role.RadioButton),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = selected == value, onClick = null)
                Text(label)
            }
        }
    }
}

@Composable
fun BuilderCheckRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onCheckedChange, role = Role.Checkbox),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label)
    }
}
