/*
 * Exposes the view model's message-clearing call as a no-argument callback.
 */
package com.caldazo.app.screens

import com.caldazo.app.viewmodel.RewardsViewModel

internal class ClearMessageAction(private val viewModel: RewardsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearMessage()
    }
}
