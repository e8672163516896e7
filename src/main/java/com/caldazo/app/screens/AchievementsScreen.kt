package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldazo.app.components.WQOutlinedButton
import com.caldazo.app.viewmodel.QwestBuilderViewModel

@Composable
fun AchievementsScreen(
    onBack: () -> Unit,
    qwestBuilderViewModel: QwestBuilderViewModel
) {
    val stats by qwestBuilderViewModel.betaTesterStats.collectAsState()

    LaunchedEffect(Unit) {
        qwestBuilderViewModel.loadBetaTesterStats()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item(content = achievementsHeaderLambda)

        // The stats carry the milestone tiers, so until they arrive there is nothing to show.
        if (stats.badges.isEmpty()) {
            item(content = loadingAchievementsLambda)
        } else {
            item {
                AchievementSeriesCard(
                    AchievementSeries(
                        title = "Beta Tester",
                        currentValue = stats.completedBetaTests,
                        tiers = stats.badges.map { badge ->
                            AchievementTier(
                                title = badge.title,
                                description = "Complete ${badge.target} Beta Test Quests.",
                                targetValue = badge.target,
                                icon = badge.icon
                            )
                        }
                    )
                )
            }
        }

        item {
            WQOutlinedButton(text = "Back", onClick = onBack)
        }
    }
}

@Composable
private fun AchievementSeriesCard(series: AchievementSeries) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = series.title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            series.tiers.forEach { tier ->
                val progress = minOf(series.currentValue, tier.targetValue)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = tier.icon, style = MaterialTheme.typography.headlineSmall)
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(text = tier.title, fontWeight = FontWeight.Bold)
                        Text(
                            text = tier.description,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        LinearProgressIndicator(
                            progress = { if (tier.targetValue > 0) progress.toFloat() / tier.targetValue else 1f },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text(
                            text = if (series.currentValue >= tier.targetValue) "Unlocked" else "$progress / ${tier.targetValue}",
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun LoadingAchievementsCard() {
    Card(modifier = Modifier.fillMaxWidth(), content = achievementsCardLambda)
}
