package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldazo.app.components.QwestBadgeDisplay
import com.caldazo.app.components.WQOutlinedButton
import com.caldazo.app.components.qwestTravelModeOptions
import com.caldazo.app.models.Qwest

/**
 * The Quest as a traveller will see it, with the button that submits it (onPublish).
 */
@Composable
fun PreviewQwestScreen(
    quest: Qwest,
    isPublishing: Boolean,
    errorMessage: String?,
    onBack: () -> Unit,
    onPublish: (Qwest) -> Unit
) {
    val routePoints = quest.routePoints ?: emptyList()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item(content = ComposableSingletonsPreviewQwestScreen.headerItem)
        item { WQOutlinedButton("Back to Quest Editor", onBack) }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(quest.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(quest.description)
                    val location = listOf(quest.city, quest.stateProvince, quest.country).filter { it.isNotBlank() }.joinToString(", ")
                    if (location.isNotBlank()) Text("Location: $location")
                    Text("Difficulty: ${quest.difficulty}")
                    Text("Estimated Time: ${quest.estimatedMinutes} minutes")
                    Text("Route: ${builderRouteTypeOptions.firstOrNull { it.first == quest.routeType }?.second ?: quest.routeType}")
                    Text("Travel Mode: ${qwestTravelModeOptions.firstOrNull { it.value == quest.travelMode }?.label ?: "Not selected"}")
                    quest.requiredMidpoints?.let { Text("Complete $it of ${routePoints.size} locations") }
                    if (quest.allowBtdt) Text("Been There, Done That visits are allowed.")
                    Text("Status: ${quest.status}")
                    quest.badge?.let { QwestBadgeDisplay(it, quest.difficulty, quest.routeType, Modifier.fillMaxWidth()) }
                }
            }
        }
        item { SectionTitle("Route") }
        if (routePoints.isEmpty()) {
            item(content = ComposableSingletonsPreviewQwestScreen.noRoutePointsItem)
        }
        items(routePoints, key = { it.id }) { point ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Stop ${point.stopNumber}: ${point.title}", fontWeight = FontWeight.Bold)
                    Text("${point.pointType.replaceFirstChar { it.uppercase() }} · ${if (point.isRequired) "Required" else "Optional"} · ${point.points} Puzzle Points")
                    point.description?.takeIf { it.isNotBlank() }?.let { Text(it) }
                    point.story?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    point.choicePrompt?.takeIf { it.isNotBlank() }?.let { Text("Choice: $it") }
                }
            }
        }
        val reward = quest.reward
        if (reward.isNullOrBlank()) {
            item(content = ComposableSingletonsPreviewQwestScreen.noRewardItem)
        } else {
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Reward", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        Text(reward)
                    }
                }
            }
        }
        errorMessage?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) }
        }
        item {
            Button(onClick = { onPublish(quest) }, enabled = !isPublishing, modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (isPublishing) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text(if (isPublishing) "Submitting..." else "Submit Quest")
                }
            }
        }
    }
}
