/*
 * Holds three point totals (lifetime, available, spent), each defaulting to zero.
 */
package com.caldazo.app.models

data class QwestPointBalance(
    val lifetimeQwestPoints: Int = 0,
    val availableQwestPoints: Int = 0,
    val spentQwestPoints: Int = 0
)
