package com.caldazo.app.screens

/**
 * Yields null for every item, so no key is derived from item content.
 */
object DefaultItemKey114: (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
