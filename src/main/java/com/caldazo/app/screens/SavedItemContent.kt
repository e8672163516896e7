/*
 * Renders the saved qwest at an index as a QwestCard. It merges live engagement state from the
 * passed maps and sets with the qwest's own data. Clicks go to the callback and save toggles to
 * the view model, while the favorite toggle may be withheld.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.caldazo.app.components.QwestCard
import com.caldazo.app.models.Qwest
import com.caldazo.app.viewmodel.QwestEngagementViewModel

@Composable
internal fun SavedItemContent(
    items: List<Qwest>,
    index: Int,
    onSavedQwestClick: (Qwest) -> Unit,
    engagementViewModel: QwestEngagementViewModel,
    favoriteCounts: Map<Int, Int>,
    favoritedQwestIds: Set<Int>,
    savedQwestIds: Set<Int>,
    busyQwestIds: Set<Int>
) {
    val qwest = items[index]
    // Keyed on the callback and qwest so the lambda is reused across recompositions until either
    // changes.
    val onClick: () -> Unit = remember(onSavedQwestClick, qwest) {
        { onSavedQwestClick(qwest) }
    }
    // The counts map wins; with no entry for the id, the qwest's stored favoriteCount is shown.
    val favoriteCount = favoriteCounts[qwest.id] ?: qwest.favoriteCount
    val isFavorited = favoritedQwestIds.contains(qwest.id)
    val isSaved = savedQwestIds.contains(qwest.id)
    val isBusy = busyQwestIds.contains(qwest.id)
    // A qwest that is not public can only be toggled while it is still favorited
    val onFavoriteClick: (() -> Unit)? = if (!qwest.isPubliclyAvailable && !favoritedQwestIds.contains(qwest.id)) {
        // Null means QwestCard gets no favorite handler for this qwest.
        null
    } else {
        remember(engagementViewModel, qwest) {
            { engagementViewModel.toggleFavorite(qwest) }
        }
    }
    val onSaveClick: () -> Unit = remember(engagementViewModel, qwest) {
        { engagementViewModel.toggleSaved(qwest) }
    }
    QwestCard(
        qwest = qwest,
        onClick = onClick,
        favoriteCount = favoriteCount,
        isFavorited = isFavorited,
        isSaved = isSaved,
        engagementBusy = isBusy,
        onToggleFavorite = onFavoriteClick,
        onToggleSaved = onSaveClick
    )
}
