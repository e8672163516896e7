/*
 * Adapts an item-based key function into an index-based one by looking the item up in the list by
 * position.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.RewardItem

class ClaimableItemKeyProvider(
    private val key: (Any) -> Any,
    private val items: List<RewardItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
