package com.caldazo.app.screens

/**
 * Always returns null, whatever item it is given.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
