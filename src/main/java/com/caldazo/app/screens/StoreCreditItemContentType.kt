/*
 * Looks up items[index] and returns contentType's result for that item.
 */
package com.caldazo.app.screens

class StoreCreditItemContentType(
    val contentType: (item: Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
