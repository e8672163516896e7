/*
 * Click handler object that asks the engagement view model to toggle favorite on the group's
 * qwest.
 */
package com.caldazo.app.screens

import com.caldazo.app.viewmodel.QwestEngagementViewModel

internal class GroupedFavoriteToggle(
    private val engagementViewModel: QwestEngagementViewModel,
    private val grouped: GroupedMyQwest
): () -> Unit {
    override fun invoke() {
        engagementViewModel.toggleFavorite(grouped.qwest)
    }
}
