package com.caldazo.app.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldazo.app.components.WQOutlinedButton
import com.caldazo.app.components.WQScreenHeader
import com.caldazo.app.models.JuneQueueItem
import com.caldazo.app.models.JuneStop
import com.caldazo.app.screens.ComposableSingletonsJuneQwestReviewScreen as Singletons
import com.caldazo.app.viewmodel.JuneQwestViewModel
import com.google.gson.JsonElement

// Queue filters; null lists every status.
private val juneStatuses = listOf(null, "pending_review", "changes_requested", "approved", "rejected", "published")

/**
 * June Qwest review for system administrators: a paged queue of June proposals with a status
 * filter, a proposal's stops, reviews and activity, decisions with a required explanation,
 * publishing after a confirmation, and the June Auto Publish policy.
 */
@Composable
fun JuneQwestReviewScreen(
    juneQwestViewModel: JuneQwestViewModel,
    onBack: () -> Unit
) {
    val queue by juneQwestViewModel.queue.collectAsState()
    val detail by juneQwestViewModel.detail.collectAsState()
    val loading by juneQwestViewModel.loading.collectAsState()
    val error by juneQwestViewModel.error.collectAsState()
    val message by juneQwestViewModel.message.collectAsState()
    val submitting by juneQwestViewModel.submitting.collectAsState()
    val autoPublish by juneQwestViewModel.autoPublish.collectAsState()
    var statusFilter by rememberSaveable { mutableStateOf<String?>(null) }
    // The decision ("approve", "request_changes", "reject") waiting for its explanation.
    var pendingAction by remember { mutableStateOf<String?>(null) }
    var notes by remember { mutableStateOf("") }
    var confirmPublish by remember { mutableStateOf(false) }
    var confirmAutoPublish by remember { mutableStateOf(false) }
    val proposal = detail

    // The queue load claims a new generation, so the policy is loaded after it.
    LaunchedEffect(juneQwestViewModel) {
        juneQwestViewModel.loadQueue(status = statusFilter)
        juneQwestViewModel.loadPublicationSettings()
    }

    val action = pendingAction
    if (action != null && proposal != null) {
        AlertDialog(
            onDismissRequest = { pendingAction = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        juneQwestViewModel.submitDecision(proposal.proposal.id, action, notes)
                        pendingAction = null
                    },
                    enabled = notes.isNotBlank() && !submitting
                ) { Text(decisionLabel(action)) }
            },
            dismissButton = { TextButton(onClick = { pendingAction = null }, content = Singletons.decisionCancelText) },
            text = {
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    label = Singletons.explanationLabel,
                    minLines = 3
                )
            }
        )
    }

    if (confirmPublish && proposal != null) {
        AlertDialog(
            onDismissRequest = { confirmPublish = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        juneQwestViewModel.publishJune(proposal.proposal.id)
                        confirmPublish = false
                    },
                    content = Singletons.publishText
                )
            },
            dismissButton = { TextButton(onClick = { confirmPublish = false }, content = Singletons.publishCancelText) },
            title = Singletons.publishDialogTitle,
            text = Singletons.publishDialogText
        )
    }

    if (confirmAutoPublish) {
        AlertDialog(
            onDismissRequest = { confirmAutoPublish = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        juneQwestViewModel.setAutoPublish(true)
                        confirmAutoPublish = false
                    },
                    content = Singletons.confirmAutoPublishText
                )
            },
            dismissButton = { TextButton(onClick = { confirmAutoPublish = false }, content = Singletons.autoPublishCancelText) },
            text = Singletons.autoPublishDialogText
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { WQScreenHeader("June Qwest Review", "Review June proposals before they become Qwests.") }

        item {
            // From a proposal, back returns to the page and filter last loaded.
            if (proposal != null) {
                WQOutlinedButton("Back to Queue", { juneQwestViewModel.backToQueue() })
            } else {
                WQOutlinedButton("Back to Admin Dashboard", onBack)
            }
        }

        error?.let { text -> item { Text(text, color = MaterialTheme.colorScheme.error) } }
        message?.let { text -> item { Text(text, color = MaterialTheme.colorScheme.primary) } }

        if (loading) item(content = Singletons.loadingItem)

        if (proposal == null) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("June Auto Publish", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    // Turning it on asks for confirmation first; turning it off is saved at once.
                    Switch(
                        checked = autoPublish,
                        onCheckedChange = { on -> if (on) confirmAutoPublish = true else juneQwestViewModel.setAutoPublish(false) },
                        enabled = !submitting
                    )
                }
            }

            item {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    juneStatuses.forEach { status ->
                        FilterChip(
                            selected = statusFilter == status,
                            onClick = {
                                statusFilter = status
                                juneQwestViewModel.loadQueue(1, status)
                            },
                            label = { Text(status ?: "all") }
                        )
                    }
                }
            }

            val page = queue
            val proposals = page?.items.orEmpty()
            if (page != null && !loading) {
                if (proposals.isEmpty()) item(content = Singletons.noProposalsItem)
                // No keys; every queue card shares the null content type.
                items(
                    count = proposals.size,
                    contentType = ReviewKeyAt(ReviewNullKey, proposals)
                ) { index -> ReviewQueueItemContent(proposals, juneQwestViewModel)(this, index) }
                item {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        OutlinedButton(
                            onClick = { juneQwestViewModel.loadQueue(page.page - 1) },
                            enabled = page.page > 1,
                            content = Singletons.previousPageText
                        )
                        Text("Page ${page.page} of ${page.pages} (${page.total})")
                        OutlinedButton(
                            onClick = { juneQwestViewModel.loadQueue(page.page + 1) },
                            enabled = page.page < page.pages,
                            content = Singletons.nextPageText
                        )
                    }
                }
            }
        } else {
            item { Card(modifier = Modifier.fillMaxWidth(), content = ReviewItemBody(proposal.proposal)) }

            // Writes are disabled while one runs; every decision first asks for its explanation.
            if (proposal.canPublish) {
                item { Button(onClick = { confirmPublish = true }, enabled = !submitting, content = Singletons.publishQwestText) }
            }
            if (proposal.canApprove) {
                item {
                    Button(
                        onClick = { notes = ""; pendingAction = "approve" },
                        enabled = !submitting,
                        content = Singletons.approveText
                    )
                }
            }
            if (proposal.canDecide) {
                item {
                    OutlinedButton(
                        onClick = { notes = ""; pendingAction = "request_changes" },
                        enabled = !submitting,
                        content = Singletons.requestChangesText
                    )
                }
                item {
                    OutlinedButton(
                        onClick = { notes = ""; pendingAction = "reject" },
                        enabled = !submitting,
                        content = Singletons.rejectText
                    )
                }
            }

            item { SectionTitle("Stops (${proposal.stops.size})") }
            items(
                count = proposal.stops.size,
                contentType = ReviewContentTypeAt(ReviewNullContentType, proposal.stops)
            ) { index -> ReviewStopContent(proposal.stops)(this, index) }

            item { SectionTitle("June Reviews") }
            proposal.reviews.forEach { review ->
                item {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("Score ${review.score} · ${review.verdict}", fontWeight = FontWeight.Bold)
                            review.targetRevision?.let { Text("Revision $it") }
                            review.blockingIssues.listText()?.let { Text("Blocking issues:\n$it", color = MaterialTheme.colorScheme.error) }
                            review.findings.listText()?.let { Text("Findings:\n$it") }
                            review.createdAt?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
            }

            item { SectionTitle("Activity") }
            proposal.activity.forEach { entry ->
                item {
                    Text(listOfNotNull(entry.action, entry.actor?.let { "by $it" }, entry.outcome?.let { "→ $it" }).joinToString(" "))
                }
            }
        }
    }
}

private fun decisionLabel(action: String): String = when (action) {
    "approve" -> "Approve as inactive draft"
    "request_changes" -> "Request changes"
    else -> "Reject proposal"
}

// A JSON list shown one entry a line; any other JSON shows as written.
private fun JsonElement?.listText(): String? = when {
    this == null || isJsonNull -> null
    isJsonArray -> asJsonArray.joinToString("\n") { if (it.isJsonPrimitive) "• ${it.asString}" else "• $it" }.ifEmpty { null }
    isJsonPrimitive -> asString
    else -> toString()
}

/** Opens the tapped proposal. */
internal class ReviewItemClick(
    private val viewModel: JuneQwestViewModel,
    private val item: JuneQueueItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadDetail(item.id)
    }
}

/** Card body of a proposal: title, status and revision, place, and June's latest grade. */
internal fun ReviewItemBody(item: JuneQueueItem): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(item.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text("${item.status} · revision ${item.revision}")
        listOfNotNull(item.city, item.stateProvince, item.country).joinToString(", ").takeIf { it.isNotBlank() }?.let { Text(it) }
        item.latestScore?.let { Text("June score $it${item.latestVerdict?.let { verdict -> " · $verdict" } ?: ""}") }
        item.createdQwestId?.let { Text("Qwest #$it") }
    }
}

/** Card body of a stop: title, type and required flag, description and coordinates. */
internal fun StopCardBody(stop: JuneStop): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stop.title ?: "Untitled stop", fontWeight = FontWeight.Bold)
        Text(listOfNotNull(stop.pointType, if (stop.isRequired == false) "optional" else null).joinToString(" · "))
        stop.description?.let { Text(it) }
        if (stop.latitude != null && stop.longitude != null) {
            Text("${stop.latitude}, ${stop.longitude}", style = MaterialTheme.typography.bodySmall)
        }
    }
}
