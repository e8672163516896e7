/*
 * Turns a per-item content-type function into an index-based lookup over a fixed qwest list.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.Qwest

class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Qwest>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
