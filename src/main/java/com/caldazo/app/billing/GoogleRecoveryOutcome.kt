/*
 * Converts the server's checkout status into a recovery outcome, one to one. RETRY_REQUIRED
 * becomes RETRY_CONSUMPTION and UNKNOWN becomes DEFERRED.
 */
package com.caldazo.app.billing

/**
 * User-facing recovery result, derived from the server's checkout status.
 */
enum class GoogleRecoveryOutcome {
    FINALIZED,
    RETRY_CONSUMPTION,
    PENDING,
    DEFERRED;

    companion object {
        /**
         * The when has no else, so a new status constant must be mapped here before the code
         * compiles.
         */
        fun fromStatus(status: GoogleCheckoutStatus): GoogleRecoveryOutcome = when (status) {
            GoogleCheckoutStatus.FINALIZED -> FINALIZED
            GoogleCheckoutStatus.RETRY_REQUIRED -> RETRY_CONSUMPTION
            GoogleCheckoutStatus.PENDING -> PENDING
            GoogleCheckoutStatus.UNKNOWN -> DEFERRED
        }
    }
}
