/*
 * Draws one row of a lazy list of grouped completed items by picking the group at the index and
 * passing its favorite count and its favorited and busy flags to GroupedMyQwestCard. Each value is
 * looked up by the qwest id in the shared states. Because the states are read through value during
 * composition, the row recomposes when any of those maps or sets changes.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.caldazo.app.models.MyQwestItem
import com.caldazo.app.viewmodel.QwestEngagementViewModel

class CompletedItemContent(
    private val items: List<GroupedMyQwest>,
    private val engagementViewModel: QwestEngagementViewModel,
    private val onCompletedQwestClick: (MyQwestItem) -> Unit,
    private val favoriteCounts: State<Map<Int, Int>>,
    private val favoritedQwestIds: State<Set<Int>>,
    private val busyQwestIds: State<Set<Int>>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Throws if the index is outside items.
        val group = items[index]
        // A count from the state map wins over the group's own count; for example, a map of {7 to
        // 3} gives 3 for id 7, while id 8 falls back to the group's count.
        val favoriteCount = favoriteCounts.value[group.qwest.id] ?: group.qwest.favoriteCount
        val isFavorite = favoritedQwestIds.value.contains(group.qwest.id)
        val favoriteBusy = busyQwestIds.value.contains(group.qwest.id)
        // Rebuilt only when the view model or group instance changes, so the card keeps the same
        // callback otherwise.
        val onToggleFavorite = remember(engagementViewModel, group) { GroupedFavoriteToggle(engagementViewModel, group) }
        // The click callback is likewise rebuilt only when the group or the click handler changes.
        val onClick = remember(group, onCompletedQwestClick) { GroupedCompletedClick(group, onCompletedQwestClick) }
        GroupedMyQwestCard(
            group,
            favoriteCount,
            isFavorite,
            favoriteBusy,
            onToggleFavorite,
            onClick
        )
    }
}
