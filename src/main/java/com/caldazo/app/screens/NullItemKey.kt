/*
 * A key function that ignores its argument and always returns null.
 */
package com.caldazo.app.screens

object NullItemKey : (Any?) -> Any? {
    override fun invoke(qwest: Any?): Any? = null
}
