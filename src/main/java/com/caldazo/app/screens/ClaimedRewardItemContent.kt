/*
 * Renders the card at a list index for a reward that has already been claimed. The claim button
 * gets the shared do-nothing action and isClaiming stays false, while a tap on the card passes the
 * item to the click handler.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.caldazo.app.models.RewardItem

class ClaimedRewardItemContent(
    private val items: List<RewardItem>,
    private val onRewardClick: (RewardItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        val noOpClaim = remember { NoOpAction }
        // Keyed on the handler and the item, so the same callback instance is reused across
        // recompositions until either one changes.
        val onItemClick = remember(onRewardClick, item) {
            ClaimedItemClickAction(onRewardClick, item)
        }

        RewardCard(
            item = item,
            isClaiming = false,
            onClaimClick = noOpClaim,
            onItemClick = onItemClick,
        )
    }
}
