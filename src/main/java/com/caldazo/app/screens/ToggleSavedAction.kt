/*
 * Binds one qwest to the saved-toggle callback, giving a no-argument action the card can invoke.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.Qwest

internal class ToggleSavedAction(
    private val onToggleSaved: (Qwest) -> Unit,
    private val qwest: Qwest
) : () -> Unit {
    override fun invoke() = onToggleSaved(qwest)
}
