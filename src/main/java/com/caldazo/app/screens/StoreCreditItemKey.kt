/*
 * Maps a list index to the non-null key that key computes for items[index].
 */
package com.caldazo.app.screens

class StoreCreditItemKey(
    val key: (item: Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
