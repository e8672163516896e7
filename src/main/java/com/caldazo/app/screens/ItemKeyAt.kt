/*
 * Turns a per-item key function into an index-based key lookup over a fixed qwest list.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.Qwest

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Qwest>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
