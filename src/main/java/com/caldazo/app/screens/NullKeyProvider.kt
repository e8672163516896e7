/*
 * Supplies a key function that returns null for whatever it receives.
 */
package com.caldazo.app.screens

object NullKeyProvider : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
