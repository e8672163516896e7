/*
 * Binds one qwest to the favorite-toggle callback, giving a no-argument action the card can
 * invoke.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.Qwest

internal class ToggleFavoriteAction(
    private val onToggleFavorite: (Qwest) -> Unit,
    private val qwest: Qwest
) : () -> Unit {
    override fun invoke() = onToggleFavorite(qwest)
}
