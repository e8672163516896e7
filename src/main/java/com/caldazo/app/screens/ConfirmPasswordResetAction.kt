/*
 * Sends the identifier, reset code and new password to the repository, then writes the outcome
 * into Compose state holders shared with the caller.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.MutableState
import com.caldazo.app.repository.AuthRepository

private suspend fun confirmPasswordReset(
    repository: AuthRepository,
    resetIdentifier: MutableState<String>,
    resetCode: MutableState<String>,
    resetNewPassword: MutableState<String>,
    resetLoading: MutableState<Boolean>,
    password: MutableState<String>,
    showForgotPassword: MutableState<Boolean>,
    resetStep: MutableState<Int>,
    resetMessage: MutableState<String?>,
    resetError: MutableState<String?>,
) {
    // Only the identifier is trimmed; the code and new password are sent exactly as typed.
    val identifier = resetIdentifier.value.trim()
    val code = resetCode.value
    val newPassword = resetNewPassword.value
    val result = repository.confirmPasswordReset(identifier, code, newPassword)
    // Cleared before fold runs, so loading ends false on both success and failure.
    resetLoading.value = false
    // Success closes the flow, clears the password and returns to step 1; a failure with no
    // message gets a fixed fallback.
    result.fold(
        onSuccess = {
            password.value = ""
            showForgotPassword.value = false
            resetStep.value = 1
            resetMessage.value = null
            resetError.value = null
        },
        onFailure = { error ->
            resetError.value = error.message ?: "Password reset failed."
        },
    )
}
