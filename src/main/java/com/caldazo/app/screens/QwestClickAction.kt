/*
 * Binds one qwest to a click callback, giving a no-argument action that passes that qwest.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.Qwest

internal class QwestClickAction(
    private val onQwestClick: (Qwest) -> Unit,
    private val qwest: Qwest
) : () -> Unit {
    override fun invoke() = onQwestClick(qwest)
}
