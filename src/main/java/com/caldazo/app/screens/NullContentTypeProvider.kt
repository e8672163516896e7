/*
 * Supplies a content-type function that returns null for any input.
 */
package com.caldazo.app.screens

object NullContentTypeProvider : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
