/*
 * Flow collector that ignores each emitted Unit and runs the given callback once per emission.
 */
package com.caldazo.app.screens

import kotlinx.coroutines.flow.FlowCollector

internal class RewardClaimedCollector(
    private val onRewardClaimed: () -> Unit
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        onRewardClaimed()
    }
}
