package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldazo.app.components.QwestCard
import com.caldazo.app.components.WQOutlinedButton
import com.caldazo.app.components.WQScreenHeader
import com.caldazo.app.models.MyQwestItem
import com.caldazo.app.models.Qwest
import com.caldazo.app.viewmodel.MyQwestsViewModel
import com.caldazo.app.viewmodel.QwestEngagementViewModel

/**
 * The player's active adventures (resume), completed ones grouped per qwest (open the summary)
 * and My List (open the details).
 */
@Composable
fun MyQwestsScreen(
    onQwestSelected: (Qwest) -> Unit,
    onMyQwestItemSelected: (MyQwestItem) -> Unit,
    onSavedQwestSelected: (Qwest) -> Unit,
    engagementViewModel: QwestEngagementViewModel,
    myQwestsViewModel: MyQwestsViewModel
) {
    val items by myQwestsViewModel.items.collectAsState()
    val isLoading by myQwestsViewModel.isLoading.collectAsState()
    val errorMessage by myQwestsViewModel.errorMessage.collectAsState()
    val savedQwests by engagementViewModel.savedQwests.collectAsState()
    val engagementLoading by engagementViewModel.isLoading.collectAsState()
    val engagementError by engagementViewModel.errorMessage.collectAsState()
    val savedIds by engagementViewModel.savedQwestIds.collectAsState()
    val favoriteCounts = engagementViewModel.favoriteCounts.collectAsState()
    val favoritedIds = engagementViewModel.favoritedQwestIds.collectAsState()
    val busyIds = engagementViewModel.busyQwestIds.collectAsState()

    // One group per qwest: its active attempt, its latest completed attempt and how many times it
    // was completed.
    val grouped = remember(items) {
        items.groupBy { it.qwest.id }.values.map { attempts ->
            val completed = attempts.filter { it.attempt.status.equals("completed", ignoreCase = true) }
            GroupedMyQwest(
                qwest = attempts.first().qwest,
                activeItem = attempts.firstOrNull { it.attempt.status.equals("active", ignoreCase = true) },
                completedItem = completed.maxByOrNull { it.attempt.completedAt ?: "" },
                completionCount = completed.size
            )
        }
    }
    val activeGroups = grouped.filter { it.activeItem != null }
    val completedGroups = grouped.filter { it.completedItem != null }
    val completedContent = CompletedItemContent(
        completedGroups,
        engagementViewModel,
        onMyQwestItemSelected,
        favoriteCounts,
        favoritedIds,
        busyIds
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { WQScreenHeader(title = "My Adventures", subtitle = "Pick up where you left off.") }

        if (isLoading && items.isEmpty()) {
            item { Text("Loading My Adventures...") }
        }
        errorMessage?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) }
            item { WQOutlinedButton("Try Again", LoadMyQwestsAction(myQwestsViewModel)) }
        }

        item { SectionTitle("Active Adventures") }
        if (!isLoading && activeGroups.isEmpty()) {
            item { Text("No active adventures. Start one from Explore.") }
        }
        // Keys carry the section, since a qwest can be in all three lists of this one column.
        items(
            count = activeGroups.size,
            key = ActiveItemKeyWrapper({ "active-${(it as GroupedMyQwest).qwest.id}" }, activeGroups),
            contentType = ActiveItemContentTypeWrapper(ActiveItemNullContentType, activeGroups)
        ) { index ->
            ActiveItemContent(activeGroups, index, onQwestSelected)
        }

        item { SectionTitle("Completed Adventures") }
        if (!isLoading && completedGroups.isEmpty()) {
            item { Text("No completed adventures yet.") }
        }
        items(
            count = completedGroups.size,
            key = CompletedItemKeyWrapper({ "completed-${(it as GroupedMyQwest).qwest.id}" }, completedGroups),
            contentType = CompletedItemContentTypeWrapper(CompletedItemNullContentType, completedGroups)
        ) { index ->
            completedContent(this, index)
        }

        item { SectionTitle("My List") }
        if (engagementLoading && savedQwests.isEmpty()) {
            item { Text("Loading My List...") }
        }
        engagementError?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error) }
        }
        if (!engagementLoading && savedQwests.isEmpty()) {
            item { Text("Nothing saved yet. Tap + My List on a qwest to keep it here.") }
        }
        items(
            count = savedQwests.size,
            key = SavedItemKeyWrapper({ "saved-${(it as Qwest).id}" }, savedQwests),
            contentType = SavedItemContentTypeWrapper(SavedItemNullContentType, savedQwests)
        ) { index ->
            SavedItemContent(
                savedQwests,
                index,
                onSavedQwestSelected,
                engagementViewModel,
                favoriteCounts.value,
                favoritedIds.value,
                savedIds,
                busyIds.value
            )
        }
    }
}

/**
 * A qwest of My Adventures: its progress (active) or how often it was completed, above its card.
 * Without onToggleFavorite the card shows no favorite button.
 */
@Composable
internal fun GroupedMyQwestCard(
    grouped: GroupedMyQwest,
    favoriteCount: Int = grouped.qwest.favoriteCount,
    isFavorited: Boolean = grouped.qwest.isFavoritedByCurrentUser,
    isFavoriteBusy: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
    onClick: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val status = grouped.activeItem?.let { "In progress • ${it.attempt.completedStops} of ${it.totalStops} stops" }
            ?: "Completed ${grouped.completionCount} ${if (grouped.completionCount == 1) "time" else "times"}"
        Text(
            text = status,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 4.dp)
        )
        QwestCard(
            qwest = grouped.qwest,
            onClick = onClick,
            favoriteCount = favoriteCount,
            isFavorited = isFavorited,
            engagementBusy = isFavoriteBusy,
            onToggleFavorite = onToggleFavorite
        )
    }
}
