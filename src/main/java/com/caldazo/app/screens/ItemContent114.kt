package com.caldazo.app.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.caldazo.app.models.Qwest

@Composable
internal fun ItemContent114(
    items: List<GroupedMyQwest>,
    index: Int,
    onQwestClick: (Qwest) -> Unit
) {
    // This holds a GroupedMyQwest, not a Qwest.
    val qwest = items[index]
    // Opens the active item's qwest, and does nothing when the group has no active item.
    val onClick: () -> Unit = remember(qwest, onQwestClick) {
        { qwest.activeItem?.let { onQwestClick(it.qwest) } }
    }
    GroupedMyQwestCard(qwest, onClick = onClick)
}
