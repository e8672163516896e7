/*
 * Provides one shared callback that does nothing when invoked.
 */
package com.caldazo.app.screens

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
