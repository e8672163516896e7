package com.caldazo.app.screens

object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null.
     */
    override fun invoke(qwest: Any?): Any? = null
}
