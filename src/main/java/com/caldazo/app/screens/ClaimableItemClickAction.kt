/*
 * Binds one reward item to a click handler, giving a no-argument callback that passes that item
 * on.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.RewardItem

internal class ClaimableItemClickAction(
    private val onRewardClick: (RewardItem) -> Unit,
    private val item: RewardItem,
) : () -> Unit {
    override fun invoke() {
        onRewardClick(item)
    }
}
