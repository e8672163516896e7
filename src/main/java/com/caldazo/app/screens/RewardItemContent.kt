/*
 * Renders the card at a list index for a reward that can still be claimed. Which card shows
 * progress comes from a shared State holding the attempt id being claimed. The claim and
 * item-click callbacks are built for each item and remembered.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.caldazo.app.models.RewardItem
import com.caldazo.app.viewmodel.RewardsViewModel

class RewardItemContent(
    private val items: List<RewardItem>,
    private val viewModel: RewardsViewModel,
    private val onRewardClick: (RewardItem) -> Unit,
    private val claimingAttemptId: State<Int?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Reading claimingAttemptId.value here makes this item recompose when the claimed attempt
        // changes; if it holds 7, only the item with attemptId 7 shows progress.
        val item = items[index]
        // Only the card whose attempt is currently being claimed shows progress
        val isClaiming = claimingAttemptId.value == item.attemptId
        // Rebuilt only when the view model or the item changes, so the card gets a stable claim
        // callback across recompositions.
        val onClaimClick = remember(viewModel, item) {
            ClaimRewardAction(viewModel, item)
        }
        val onItemClick = remember(onRewardClick, item) {
            ClaimableItemClickAction(onRewardClick, item)
        }

        RewardCard(
            item = item,
            isClaiming = isClaiming,
            onClaimClick = onClaimClick,
            onItemClick = onItemClick,
        )
    }
}
