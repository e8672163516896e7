/*
 * Holds a single integer balance, so fractional amounts cannot be represented.
 */
package com.caldazo.app.models

data class StoreCreditBalanceResponse(
    val balance: Int
)
