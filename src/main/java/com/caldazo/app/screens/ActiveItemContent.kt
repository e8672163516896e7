/*
 * Draws the grouped entry at an index as a card that opens its active qwest.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.caldazo.app.models.Qwest

@Composable
internal fun ActiveItemContent(
    items: List<GroupedMyQwest>,
    index: Int,
    onQwestClick: (Qwest) -> Unit
) {
    val group = items[index]
    // Remembered per group and callback; clicking does nothing when activeItem is null.
    val onClick: () -> Unit = remember(group, onQwestClick) {
        { group.activeItem?.let { onQwestClick(it.qwest) } }
    }
    GroupedMyQwestCard(group, onClick = onClick)
}
