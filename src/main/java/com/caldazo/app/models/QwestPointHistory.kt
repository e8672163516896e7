/*
 * Pairs a point balance with its transactions; the defaults give zero totals and no entries.
 */
package com.caldazo.app.models

data class QwestPointHistory(
    val balance: QwestPointBalance = QwestPointBalance(),
    val transactions: List<QwestPointTransaction> = emptyList()
)
