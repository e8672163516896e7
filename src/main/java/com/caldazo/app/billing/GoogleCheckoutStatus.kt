/*
 * Maps the server's checkout status strings onto a small client-side set.
 */
package com.caldazo.app.billing

enum class GoogleCheckoutStatus {
    FINALIZED,
    RETRY_REQUIRED,
    PENDING,
    UNKNOWN;

    companion object {
        /**
         * Matching is exact and case-sensitive; any other string becomes UNKNOWN.
         */
        fun fromServer(status: String): GoogleCheckoutStatus = when (status) {
            "consumed" -> FINALIZED
            "retry_needed" -> RETRY_REQUIRED
            "pending" -> PENDING
            else -> UNKNOWN
        }
    }
}
