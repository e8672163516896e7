package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldazo.app.components.QwestBadgeSelector
import com.caldazo.app.components.QwestTravelModeSelector
import com.caldazo.app.components.WQOutlinedButton
import com.caldazo.app.components.WQScreenHeader
import com.caldazo.app.models.BetaInvitation
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import com.caldazo.app.network.GeneralQwestDraft
import com.caldazo.app.network.QwestDraftStore
import com.caldazo.app.network.RoutePointDraft
import com.caldazo.app.util.QwestSubmissionValidator
import com.caldazo.app.viewmodel.QwestBuilderViewModel
import kotlinx.coroutines.launch

/**
 * Edits one of the builder's Quests: general fields (kept as a local draft until saved), route
 * points, story choices, the submission checklist, Beta testers and invitations, and the Quest's
 * status. The callbacks are MainActivity's handlers: onPreview opens the preview,
 * onTestRun starts a test run, onQwestChanged hands on each changed copy of the Quest,
 * onEmailInvitation emails a Beta invitation, onBackClicked returns to the builder.
 */
@Composable
fun QwestEditorScreen(
    initialQwest: Qwest,
    canSelfPublish: Boolean,
    onPreview: (Qwest) -> Unit,
    onTestRun: (Qwest) -> Unit,
    onEmailInvitation: (BetaInvitation) -> Unit,
    onQwestChanged: (Qwest) -> Unit,
    onBackClicked: () -> Unit,
    qwestBuilderViewModel: QwestBuilderViewModel
) {
    val viewModel = qwestBuilderViewModel
    val selectedQwest by viewModel.selectedQwest.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val badgeCatalog by viewModel.badgeCatalog.collectAsState()
    val savedLocations by viewModel.savedLocations.collectAsState()
    val savedLocationsError by viewModel.savedLocationsError.collectAsState()
    val betaTesters by viewModel.betaTesters.collectAsState()
    val scope = rememberCoroutineScope()

    // The view model's copy wins once it holds this Quest, so every saved change shows at once.
    val workingQwest = selectedQwest?.takeIf { it.id == initialQwest.id } ?: initialQwest
    val qwestId = workingQwest.id
    val routePoints = workingQwest.routePoints ?: emptyList()
    val isBranching = workingQwest.routeType == "branching"
    val isOpenCollection = workingQwest.routeType == "open_collection"
    val startPoint = routePoints.firstOrNull { it.pointType == "start" }
    val endPoint = routePoints.firstOrNull { it.pointType == "end" }

    // General fields, as text until saved; an edit is kept as a local draft until it is saved.
    var general by remember(qwestId) {
        mutableStateOf(
            GeneralQwestDraft(
                initialQwest.title, initialQwest.description, initialQwest.city, initialQwest.stateProvince,
                initialQwest.country, initialQwest.difficulty, initialQwest.estimatedMinutes.toString(),
                initialQwest.travelMode, initialQwest.requiredMidpoints?.toString() ?: "",
                initialQwest.allowBtdt, initialQwest.badgeId
            )
        )
    }
    var generalEdited by remember(qwestId) { mutableStateOf(false) }
    var generalNotice by remember(qwestId) { mutableStateOf<String?>(null) }
    val editGeneral = { changed: GeneralQwestDraft -> general = changed; generalEdited = true }

    // Point forms: start, midpoint and end each keep their own fields.
    val startTitle = remember { mutableStateOf("") }
    val startDescription = remember { mutableStateOf("") }
    val startStory = remember { mutableStateOf("") }
    val startLatitude = remember { mutableStateOf("") }
    val startLongitude = remember { mutableStateOf("") }
    val startRadius = remember { mutableStateOf("150") }
    val startPoints = remember { mutableStateOf("10") }
    val showStartDialog = remember { mutableStateOf(false) }
    val startSavedLocationName = remember { mutableStateOf("") }
    val startNotice = remember { mutableStateOf("") }
    val midpointTitle = remember { mutableStateOf("") }
    val midpointDescription = remember { mutableStateOf("") }
    val midpointStory = remember { mutableStateOf("") }
    val midpointLatitude = remember { mutableStateOf("") }
    val midpointLongitude = remember { mutableStateOf("") }
    val midpointRadius = remember { mutableStateOf("150") }
    val midpointPoints = remember { mutableStateOf("10") }
    val midpointIsRequired = remember { mutableStateOf(true) }
    val showMidpointDialog = remember { mutableStateOf(false) }
    val midpointSavedLocationName = remember { mutableStateOf("") }
    val midpointBeingEdited = remember { mutableStateOf<QwestStop?>(null) }
    val endTitle = remember { mutableStateOf("") }
    val endDescription = remember { mutableStateOf("") }
    val endStory = remember { mutableStateOf("") }
    val endLatitude = remember { mutableStateOf("") }
    val endLongitude = remember { mutableStateOf("") }
    val endRadius = remember { mutableStateOf("150") }
    val endPoints = remember { mutableStateOf("10") }
    val showEndDialog = remember { mutableStateOf(false) }
    val endSavedLocationName = remember { mutableStateOf("") }
    val savedLocationTarget = remember { mutableStateOf<SavedLocationTarget>(null) }
    val validationMessage = remember { mutableStateOf<String?>(null) }
    val startForm = listOf(startTitle, startDescription, startStory, startLatitude, startLongitude, startRadius, startPoints)
    val midpointForm = listOf(midpointTitle, midpointDescription, midpointStory, midpointLatitude, midpointLongitude, midpointRadius, midpointPoints)
    val endForm = listOf(endTitle, endDescription, endStory, endLatitude, endLongitude, endRadius, endPoints)
    val midpointType = midpointBeingEdited.value?.pointType ?: "midpoint"

    // Story choices of one branching point.
    var branchingPoint by remember { mutableStateOf<QwestStop?>(null) }
    var choicePrompt by remember { mutableStateOf("") }
    var nextStopIds by remember { mutableStateOf(listOf<Int>()) }
    var prerequisiteStopIds by remember { mutableStateOf(listOf<Int>()) }
    var lockedVisibility by remember { mutableStateOf("visible_locked") }

    var testerUsername by remember { mutableStateOf("") }
    var invitation by remember { mutableStateOf<BetaInvitation?>(null) }
    var betaNotice by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }

    LaunchedEffect(qwestId) {
        viewModel.loadQwest(qwestId)
        viewModel.loadSavedLocations()
        viewModel.loadBadgeCatalog()
        viewModel.loadBetaTesters(qwestId)
        QwestDraftStore.loadGeneralDraft(qwestId)?.let { draft ->
            general = draft
            generalEdited = true
            generalNotice = "Unsaved changes from this device were restored."
        }
    }
    LaunchedEffect(general, generalEdited) {
        if (generalEdited) QwestDraftStore.saveGeneralDraft(qwestId, general)
    }
    KeepPointDraft(qwestId, "start", startPoint?.id, showStartDialog.value, startForm, true)
    KeepPointDraft(qwestId, midpointType, midpointBeingEdited.value?.id, showMidpointDialog.value, midpointForm, midpointIsRequired.value)
    KeepPointDraft(qwestId, "end", endPoint?.id, showEndDialog.value, endForm, true)

    val openStartForm = OpenStartFormAction(
        scope, isBranching, isOpenCollection, workingQwest, "An Open Collection cannot contain a Start point.",
        startPoint, startTitle, startDescription, startStory, startLatitude, startLongitude, startRadius,
        startPoints, showStartDialog, startSavedLocationName, startNotice
    )
    val openEndForm = {
        endSavedLocationName.value = ""
        scope.launch {
            loadEndPointDraft(workingQwest, endPoint, endTitle, endDescription, endStory, endLatitude, endLongitude, endRadius, endPoints, showEndDialog)
        }
    }
    val openMidpointForm = { point: QwestStop? ->
        midpointBeingEdited.value = point
        midpointSavedLocationName.value = ""
        scope.launch {
            if (point == null) {
                loadDefaultMidpointDraft(
                    workingQwest, isBranching, isOpenCollection, midpointTitle, midpointDescription, midpointStory,
                    midpointLatitude, midpointLongitude, midpointRadius, midpointPoints, midpointIsRequired, showMidpointDialog
                )
            } else {
                loadMidpointDraft(
                    workingQwest, point, midpointTitle, midpointDescription, midpointStory, midpointLatitude,
                    midpointLongitude, midpointRadius, midpointPoints, midpointIsRequired, showMidpointDialog
                )
            }
        }
    }

    // Creates or updates a point from its form; the form closes and its draft is dropped once saved.
    fun savePoint(pointType: String, existing: QwestStop?, isRequired: Boolean, form: List<MutableState<String>>, onSaved: () -> Unit) {
        val latitude = form[3].value.trim().toDoubleOrNull()
        val longitude = form[4].value.trim().toDoubleOrNull()
        val radius = form[5].value.trim().toIntOrNull()
        val points = form[6].value.trim().toIntOrNull()
        if (latitude == null || longitude == null || radius == null || points == null) {
            validationMessage.value = "Enter latitude, longitude, radius and Puzzle Points as numbers, or use a saved location."
            return
        }
        validationMessage.value = null
        val title = form[0].value.trim()
        val description = form[1].value.trim().ifBlank { null }
        val story = form[2].value.trim().ifBlank { null }
        if (existing == null) {
            viewModel.createRoutePoint(qwestId, pointType, isRequired, title, description, story, latitude, longitude, radius, points, onSaved)
        } else {
            viewModel.updateRoutePoint(qwestId, existing.id, pointType, isRequired, title, description, story, latitude, longitude, radius, points, onSaved)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { WQScreenHeader("Quest Editor", workingQwest.title) }
        item { WQOutlinedButton("Back to Quest Builder", onBackClicked) }
        item { Text("Status: ${workingQwest.status}", fontWeight = FontWeight.SemiBold) }
        if (isLoading) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        errorMessage?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionTitle("Quest Details")
                generalNotice?.let { Text(it) }
                BuilderField("Quest title", general.title) { editGeneral(general.copy(title = it)) }
                BuilderField("Description", general.description) { editGeneral(general.copy(description = it)) }
                BuilderField("City or general area", general.city) { editGeneral(general.copy(city = it)) }
                BuilderField("State / Province", general.stateProvince) { editGeneral(general.copy(stateProvince = it)) }
                BuilderField("Country", general.country) { editGeneral(general.copy(country = it)) }
                BuilderField("Estimated minutes", general.estimatedMinutes) { editGeneral(general.copy(estimatedMinutes = it)) }
                if (isOpenCollection) {
                    BuilderField("Completion required (locations)", general.requiredMidpoints) { editGeneral(general.copy(requiredMidpoints = it)) }
                }
                BuilderOptionChoices("Difficulty", builderDifficultyOptions, general.difficulty) { editGeneral(general.copy(difficulty = it)) }
                QwestTravelModeSelector(general.travelMode, { editGeneral(general.copy(travelMode = it)) }, includeUnspecified = true)
                BuilderCheckRow("Allow Been There, Done That visits", general.allowBtdt) { editGeneral(general.copy(allowBtdt = it)) }
                QwestBadgeSelector(badgeCatalog, general.badgeId, general.difficulty, workingQwest.routeType, { editGeneral(general.copy(badgeId = it)) })
                Button(
                    onClick = {
                        viewModel.updateDraft(
                            qwestId, general.title.trim(), general.description.trim(), general.city.trim(),
                            general.stateProvince.trim(), general.country.trim(), general.difficulty,
                            general.estimatedMinutes.trim().toIntOrNull() ?: 0, general.travelMode,
                            general.requiredMidpoints.trim().toIntOrNull(), general.allowBtdt, general.badgeId
                        ) { updated ->
                            generalEdited = false
                            generalNotice = "Quest details saved."
                            scope.launch { clearWorkingQwestDraft(updated) }
                            onQwestChanged(updated)
                        }
                    },
                    enabled = !isLoading,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Save Quest Details") }
            }
        }

        item { SectionTitle("Route Points") }
        if (routePoints.isEmpty()) item { Text("No route points yet.") }
        items(routePoints, key = { "point-${it.id}" }) { point ->
            RoutePointCard(
                point = point,
                routePoints = routePoints,
                isBranching = isBranching,
                enabled = !isLoading,
                onEdit = {
                    when (point.pointType) {
                        "start" -> openStartForm()
                        "end" -> openEndForm()
                        else -> openMidpointForm(point)
                    }
                },
                onClone = { viewModel.cloneRoutePoint(qwestId, point.id) {} },
                onMove = { direction -> viewModel.moveRoutePoint(qwestId, point.id, direction) {} },
                onDelete = {
                    viewModel.deleteRoutePoint(qwestId, point.id) {
                        scope.launch {
                            when (point.pointType) {
                                "start" -> clearExistingStartDraft(workingQwest, point)
                                "end" -> clearEndPointDraft(workingQwest, point)
                                else -> clearMidpointDraft(workingQwest, point.pointType, point)
                            }
                        }
                    }
                },
                onStoryChoices = {
                    branchingPoint = point
                    choicePrompt = point.choicePrompt ?: ""
                    nextStopIds = point.nextStopIds
                    prerequisiteStopIds = point.prerequisiteStopIds
                    lockedVisibility = point.lockedVisibility
                }
            )
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (startNotice.value.isNotBlank()) Text(startNotice.value, color = MaterialTheme.colorScheme.error)
                if (startPoint == null) WQOutlinedButton("Add Start Point", openStartForm)
                WQOutlinedButton("Add Midpoint", { openMidpointForm(null) })
                if (endPoint == null && !isOpenCollection) WQOutlinedButton("Add End Point", { openEndForm() })
            }
        }

        validationMessage.value?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error) }
        }
        if (showStartDialog.value) item {
            // Saving and discarding both close the form and drop its draft.
            val close: () -> Unit = {
                showStartDialog.value = false
                scope.launch { clearStartPointDraft(workingQwest, startPoint) }
            }
            RoutePointForm("Start Point", startForm, null, startSavedLocationName.value, !isLoading,
                onChooseSavedLocation = { savedLocationTarget.value = "start" },
                onSave = { savePoint("start", startPoint, true, startForm, close) },
                onDiscard = close)
        }
        if (showMidpointDialog.value) item {
            val existing = midpointBeingEdited.value
            val close: () -> Unit = {
                showMidpointDialog.value = false
                scope.launch { clearMidpointDraft(workingQwest, midpointType, existing) }
            }
            RoutePointForm(if (existing == null) "New Midpoint" else "Edit ${existing.title}", midpointForm, midpointIsRequired,
                midpointSavedLocationName.value, !isLoading,
                onChooseSavedLocation = { savedLocationTarget.value = "midpoint" },
                onSave = { savePoint(midpointType, existing, midpointIsRequired.value, midpointForm, close) },
                onDiscard = close)
        }
        if (showEndDialog.value) item {
            val close: () -> Unit = {
                showEndDialog.value = false
                scope.launch { clearEndPointDraft(workingQwest, endPoint) }
            }
            RoutePointForm("End Point", endForm, null, endSavedLocationName.value, !isLoading,
                onChooseSavedLocation = { savedLocationTarget.value = "end" },
                onSave = { savePoint("end", endPoint, true, endForm, close) },
                onDiscard = close)
        }
        if (savedLocationTarget.value != null) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionTitle("Saved Locations")
                    savedLocationsError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    if (savedLocations.isEmpty()) Text("No saved locations yet.")
                    WQOutlinedButton("Cancel", { savedLocationTarget.value = null })
                }
            }
            items(
                count = savedLocations.size,
                key = ItemKeyLambda({ "saved-${it.id}" }, savedLocations),
                contentType = ItemContentTypeLambda({ "savedLocation" }, savedLocations)
            ) { index ->
                SavedLocationItem(
                    savedLocations, index, savedLocationTarget, startLatitude, startLongitude, startSavedLocationName,
                    startPoint, startTitle, startDescription, midpointLatitude, midpointLongitude,
                    midpointSavedLocationName, midpointBeingEdited.value, midpointTitle, midpointDescription,
                    endLatitude, endLongitude, endSavedLocationName, endPoint, endTitle, endDescription, validationMessage
                )
            }
        }

        branchingPoint?.let { point ->
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SectionTitle("Story Choices: ${point.title}")
                        BuilderField("Choice prompt", choicePrompt) { choicePrompt = it }
                        val others = routePoints.filter { it.id != point.id }
                        Text("Next destinations", fontWeight = FontWeight.Bold)
                        others.forEach { other ->
                            BuilderCheckRow("Next: ${other.title}", other.id in nextStopIds) { on ->
                                nextStopIds = if (on) nextStopIds + other.id else nextStopIds - other.id
                            }
                        }
                        Text("Unlock requirements", fontWeight = FontWeight.Bold)
                        others.forEach { other ->
                            BuilderCheckRow("Requires: ${other.title}", other.id in prerequisiteStopIds) { on ->
                                prerequisiteStopIds = if (on) prerequisiteStopIds + other.id else prerequisiteStopIds - other.id
                            }
                        }
                        BuilderOptionChoices(
                            "While locked",
                            listOf("visible_locked" to "Show as locked", "hidden" to "Hide until unlocked"),
                            lockedVisibility
                        ) { lockedVisibility = it }
                        Button(
                            onClick = {
                                viewModel.updateBranchingRules(
                                    qwestId, point.id, choicePrompt.trim().ifBlank { null }, nextStopIds,
                                    prerequisiteStopIds, lockedVisibility
                                ) { branchingPoint = null }
                            },
                            enabled = !isLoading,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Save Story Choices") }
                        WQOutlinedButton("Cancel", { branchingPoint = null })
                    }
                }
            }
        }

        item {
            val checklist = QwestSubmissionValidator.validate(workingQwest)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SectionTitle("Submission Checklist")
                checklist.forEach { check ->
                    if (check.passed) {
                        Text("✓ ${check.label}")
                    } else {
                        Text("✗ ${check.label}: ${check.errorMessage}", color = MaterialTheme.colorScheme.error)
                    }
                }
                Text(
                    if (checklist.all { it.passed }) "Ready to submit." else "Not ready to submit yet.",
                    fontWeight = FontWeight.Bold
                )
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionTitle("Test and Publish")
                WQOutlinedButton("Preview Quest", { onPreview(workingQwest) })
                WQOutlinedButton("Test Run", { onTestRun(workingQwest) })
                WQOutlinedButton("Move to Beta Test", { viewModel.moveToBetaTest(qwestId) { onQwestChanged(it) } }, enabled = !isLoading)
                if (canSelfPublish) {
                    WQOutlinedButton(
                        "Publish Now",
                        { viewModel.publishQwest(qwestId) { onQwestChanged(it) } },
                        enabled = !isLoading && QwestSubmissionValidator.isReadyToSubmit(workingQwest)
                    )
                }
            }
        }

        item { SectionTitle("Beta Testers") }
        if (betaTesters.isEmpty()) item { Text("No Beta testers yet.") }
        items(betaTesters, key = { "tester-${it.userId}" }) { tester ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tester.username ?: "User ${tester.userId}", modifier = Modifier.weight(1f))
                TextButton(onClick = { viewModel.removeBetaTester(qwestId, tester.userId) }, enabled = !isLoading) { Text("Remove") }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                BuilderField("Tester username", testerUsername) { testerUsername = it }
                WQOutlinedButton("Add Beta Tester", { viewModel.addBetaTester(qwestId, testerUsername) { testerUsername = "" } }, enabled = !isLoading)
                WQOutlinedButton(
                    "Email Invitation Link",
                    {
                        betaNotice = null
                        viewModel.createBetaInvitation(qwestId) { created ->
                            invitation = created
                            onEmailInvitation(created)
                        }
                    },
                    enabled = !isLoading
                )
                invitation?.let { Text("Invitation link: ${it.inviteUrl} (expires in ${it.expiresInDays} days)") }
                WQOutlinedButton(
                    "Revoke Invitation Links",
                    {
                        viewModel.revokeBetaInvitations(qwestId) {
                            invitation = null
                            betaNotice = "Invitation links revoked."
                        }
                    },
                    enabled = !isLoading
                )
                betaNotice?.let { Text(it) }
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SectionTitle("Manage Quest")
                if (!workingQwest.isEditableByCreator) {
                    WQOutlinedButton("Reopen for Editing", { viewModel.reopenQwest(qwestId) { onQwestChanged(it) } }, enabled = !isLoading)
                }
                WQOutlinedButton("Archive Quest", { viewModel.archiveQwest(qwestId) { onQwestChanged(it) } }, enabled = !isLoading)
                WQOutlinedButton("Delete Quest", { confirmDelete = true }, enabled = !isLoading)
            }
        }
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    viewModel.deleteQwest(qwestId) {
                        scope.launch { clearWorkingQwestDraft(workingQwest) }
                        onBackClicked()
                    }
                }) { Text("Delete Permanently") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Delete Quest?") },
            text = { Text("${workingQwest.title} and its route points will be deleted.") }
        )
    }
}

/**
 * Keeps an open point form's entries as a local draft, so they return when the form is reopened.
 */
@Composable
private fun KeepPointDraft(
    qwestId: Int,
    pointType: String,
    pointId: Int?,
    isOpen: Boolean,
    form: List<MutableState<String>>,
    isRequired: Boolean
) {
    val values = form.map { it.value }
    LaunchedEffect(isOpen, values, isRequired) {
        if (isOpen) {
            QwestDraftStore.saveRoutePointDraft(
                qwestId, pointType, pointId,
                RoutePointDraft(values[0], values[1], values[2], values[3], values[4], values[5], values[6], isRequired)
            )
        }
    }
}

@Composable
private fun RoutePointCard(
    point: QwestStop,
    routePoints: List<QwestStop>,
    isBranching: Boolean,
    enabled: Boolean,
    onEdit: () -> Unit,
    onClone: () -> Unit,
    onMove: (String) -> Unit,
    onDelete: () -> Unit,
    onStoryChoices: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${point.stopNumber}. ${point.title}", fontWeight = FontWeight.Bold)
            Text("${point.pointType} · ${if (point.isRequired) "required" else "optional"} · ${point.points} Puzzle Points")
            Text("${point.latitude}, ${point.longitude} · radius ${point.radius}", style = MaterialTheme.typography.bodySmall)
            if (isBranching && point.nextStopIds.isNotEmpty()) {
                val titles = point.nextStopIds.mapNotNull { id -> routePoints.firstOrNull { it.id == id }?.title }
                Text("Leads to: ${titles.joinToString(", ")}")
            }
            Row {
                TextButton(onClick = onEdit, enabled = enabled) { Text("Edit") }
                TextButton(onClick = onClone, enabled = enabled) { Text("Clone") }
                TextButton(onClick = onDelete, enabled = enabled) { Text("Delete") }
            }
            Row {
                TextButton(onClick = { onMove("up") }, enabled = enabled) { Text("Move Up") }
                TextButton(onClick = { onMove("down") }, enabled = enabled) { Text("Move Down") }
                if (isBranching) TextButton(onClick = onStoryChoices, enabled = enabled) { Text("Story Choices") }
            }
        }
    }
}

@Composable
private fun RoutePointForm(
    heading: String,
    form: List<MutableState<String>>,
    isRequired: MutableState<Boolean>?,
    savedLocationName: String,
    enabled: Boolean,
    onChooseSavedLocation: () -> Unit,
    onSave: () -> Unit,
    onDiscard: () -> Unit
) {
    val labels = listOf("Point title", "Point description", "Story", "Latitude", "Longitude", "Check-in radius", "Puzzle Points")
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle(heading)
            labels.forEachIndexed { index, label -> BuilderField(label, form[index].value) { form[index].value = it } }
            if (savedLocationName.isNotBlank()) Text("Saved location: $savedLocationName")
            isRequired?.let { required -> BuilderCheckRow("Required", required.value) { required.value = it } }
            WQOutlinedButton("Use Saved Location", onChooseSavedLocation)
            Button(onClick = onSave, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text("Save Point") }
            WQOutlinedButton("Discard Changes", onDiscard)
        }
    }
}
