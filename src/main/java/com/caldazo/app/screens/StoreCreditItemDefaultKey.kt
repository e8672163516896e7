/*
 * A key function that returns null for every item, whatever is passed.
 */
package com.caldazo.app.screens

object StoreCreditItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
