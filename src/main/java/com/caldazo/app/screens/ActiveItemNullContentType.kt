package com.caldazo.app.screens

/**
 * Yields null for every item, so all items share one content type.
 */
object ActiveItemNullContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
