/*
 * Adapts an item-based content-type function into an index-based one for the claimed list, looking
 * items up by position.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.RewardItem

class ClaimedItemContentTypeProvider(
    private val contentType: (Any) -> Any?,
    private val items: List<RewardItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
