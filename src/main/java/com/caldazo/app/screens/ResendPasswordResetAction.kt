/*
 * Asks again for the reset email for the trimmed identifier, then shows the server's message or an
 * error. The step is left unchanged.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.MutableState
import com.caldazo.app.repository.AuthRepository

private suspend fun resendPasswordReset(
    repository: AuthRepository,
    resetIdentifier: MutableState<String>,
    resetLoading: MutableState<Boolean>,
    resetMessage: MutableState<String?>,
    resetError: MutableState<String?>,
) {
    val identifier = resetIdentifier.value.trim()
    val result = repository.requestPasswordReset(identifier)
    // Reset before the result is inspected, on both outcomes.
    resetLoading.value = false
    result.fold(
        onSuccess = { resetMessage.value = it.message },
        onFailure = { resetError.value = it.message ?: "Unable to resend email." },
    )
}
