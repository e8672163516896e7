/*
 * Requests a password reset for the trimmed identifier. On success it shows the server's message
 * and moves the flow to step 2; on failure it sets resetError instead.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.MutableState
import com.caldazo.app.repository.AuthRepository

private suspend fun sendPasswordReset(
    repository: AuthRepository,
    resetIdentifier: MutableState<String>,
    resetLoading: MutableState<Boolean>,
    resetMessage: MutableState<String?>,
    resetStep: MutableState<Int>,
    resetError: MutableState<String?>,
) {
    val identifier = resetIdentifier.value.trim()
    val result = repository.requestPasswordReset(identifier)
    // Cleared first so the loading flag ends false whichever branch fold takes.
    resetLoading.value = false
    result.fold(
        onSuccess = { response ->
            resetMessage.value = response.message
            resetStep.value = 2
        },
        onFailure = { error ->
            resetError.value = error.message ?: "Unable to request password reset."
        },
    )
}
