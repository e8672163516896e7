/*
 * Maps a list index to its saved item, then to its content type.
 */
package com.caldazo.app.screens

class SavedItemContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
