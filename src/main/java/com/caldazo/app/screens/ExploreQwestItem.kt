/*
 * Builds the composable body for one explore row by indexing into a fixed qwest list and reading
 * per-id engagement state from the maps and sets given at construction. nearMeEnabled is read as
 * Compose state during composition, so flipping it recomposes the row. The other inputs are plain
 * values, so new data needs a new instance. Each card callback is bound to its qwest through a
 * small action object.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldazo.app.components.QwestCard
import com.caldazo.app.models.Qwest

import java.util.Locale

// Renders one qwest row of the explore list, with a nearby-distance line when "near me" is on.
class ExploreQwestItem(
    private val items: List<Qwest>,
    private val onQwestClick: (Qwest) -> Unit,
    private val favoriteCounts: Map<Int, Int>,
    private val favoritedQwestIds: Set<Int>,
    private val savedQwestIds: Set<Int>,
    private val busyQwestIds: Set<Int>,
    private val onToggleFavorite: (Qwest) -> Unit,
    private val onToggleSaved: (Qwest) -> Unit,
    private val nearMeEnabled: MutableState<Boolean>,
    private val radiusMiles: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException for an index outside items, so the lazy list must be
        // sized from this same list.
        val qwest = items[index]
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (nearMeEnabled.value) {
                // Null when the qwest has no nearestLocation, and then no distance line is drawn
                // even with near me on.
                val distanceText = qwest.nearestLocation?.let { nearest ->
                    val miles = String.format(Locale.getDefault(), "%.1f", nearest.distanceMiles)
                    val openCollection = qwest.routeType == "open_collection"
                    // The suffix appears only for open_collection routes with at least two nearby
                    // locations. With 3 and radiusMiles 10 it reads " • 3 collection locations
                    // within 10 miles".
                    val countDetail = if (openCollection && qwest.nearbyLocationCount > 1) {
                        " • ${qwest.nearbyLocationCount} collection locations within ${radiusMiles} miles"
                    } else {
                        ""
                    }
                    "Nearby: ${nearest.title} — $miles mi$countDetail"
                }
                if (distanceText != null) {
                    Text(
                        text = distanceText,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(horizontal = 4.dp)
                    )
                }
            }
            // favoriteCounts overrides the qwest's own favoriteCount when it has an entry. Each
            // remember is keyed on its callback and the qwest, so the action objects stay the same
            // across recompositions until either one changes.
            QwestCard(
                qwest = qwest,
                onClick = remember(onQwestClick, qwest) { QwestClickAction(onQwestClick, qwest) },
                favoriteCount = favoriteCounts[qwest.id] ?: qwest.favoriteCount,
                isFavorited = favoritedQwestIds.contains(qwest.id),
                isSaved = savedQwestIds.contains(qwest.id),
                engagementBusy = busyQwestIds.contains(qwest.id),
                onToggleFavorite = remember(onToggleFavorite, qwest) { ToggleFavoriteAction(onToggleFavorite, qwest) },
                onToggleSaved = remember(onToggleSaved, qwest) { ToggleSavedAction(onToggleSaved, qwest) }
            )
        }
    }
}
