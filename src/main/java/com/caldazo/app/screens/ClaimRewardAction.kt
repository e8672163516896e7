/*
 * Turns one reward item into a no-argument callback that asks the view model to claim that item's
 * attempt id.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.RewardItem
import com.caldazo.app.viewmodel.RewardsViewModel

internal class ClaimRewardAction(
    private val viewModel: RewardsViewModel,
    private val item: RewardItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.claimReward(item.attemptId)
    }
}
