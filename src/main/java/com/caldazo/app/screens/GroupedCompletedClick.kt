/*
 * Click handler object that passes a group's completed item to the callback, skipping null.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.MyQwestItem

internal class GroupedCompletedClick(
    private val grouped: GroupedMyQwest,
    private val onCompletedQwestClick: (MyQwestItem) -> Unit
): () -> Unit {
    override fun invoke() {
        grouped.completedItem?.let(onCompletedQwestClick)
    }
}
