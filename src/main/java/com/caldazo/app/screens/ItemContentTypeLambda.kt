/*
 * Adapts a per-location content-type function into an index-based one by looking each index up in
 * the given list.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.SavedLocation

class ItemContentTypeLambda(
    private val contentType: (SavedLocation) -> Any?,
    private val items: List<SavedLocation>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
