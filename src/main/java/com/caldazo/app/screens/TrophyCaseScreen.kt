/*
 * Lists the signed-in user's badges from ProfileViewModel in one lazy list: header and title
 * items, then a loading item, an error or empty message, one card per badge, and a Back button
 * that runs onBack. badges, badgesError and isLoading are collected as Compose state, so each
 * change rebuilds the list. TrophyBadgeCard draws a badge's artwork beside its name, level and
 * count of completed qwests.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldazo.app.components.QwestBadgeArtwork
import com.caldazo.app.components.WQOutlinedButton
import com.caldazo.app.models.UserBadge
import com.caldazo.app.viewmodel.ProfileViewModel

@Composable
fun TrophyCaseScreen(
    onBack: () -> Unit,
    profileViewModel: ProfileViewModel
) {
    // A short local name for the shared item contents used below.
    val parts = ComposableSingletonsTrophyCaseScreen
    val badges by profileViewModel.badges.collectAsState()
    val badgesError by profileViewModel.badgesError.collectAsState()
    val isLoading by profileViewModel.isLoading.collectAsState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item(content = parts.headerItem)
        item(content = parts.trophyCaseTitle)

        // The loading item shows only while no badges are loaded yet. If badges already exist, a
        // reload shows them without it.
        if (isLoading && badges.isEmpty()) {
            item(content = parts.loadingItem)
        } else if (badgesError != null || badges.isEmpty()) {
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    // The error text wins over the empty-state text when both cases apply.
                    Text(
                        text = badgesError ?: "No badges yet. Complete a Quest to earn your first one.",
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        }

        // Keyed by badge id, which must be unique within the list, since lazy list keys may not
        // repeat.
        items(badges, key = { it.badge.id }) { badge ->
            TrophyBadgeCard(badge)
        }

        item {
            WQOutlinedButton(text = "Back", onClick = onBack)
        }
    }
}

@Composable
private fun TrophyBadgeCard(userBadge: UserBadge) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null highestDifficulty becomes an empty string. An empty routeTypes list passes a
            // null route type.
            QwestBadgeArtwork(
                badge = userBadge.badge,
                difficulty = userBadge.highestDifficulty.orEmpty(),
                routeType = userBadge.routeTypes.firstOrNull(),
                romanLevel = userBadge.romanLevel
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = userBadge.badge.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Text("Level ${userBadge.level}")
                Text(
                    text = "${userBadge.distinctQwestCount} Quests completed",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
