/*
 * Holds the state for account registration and for resending the verification email. register runs
 * three local checks in a fixed order, and the first one that fails sets an error and stops before
 * any network call. Only input that passes all three reaches the repository, whose Result feeds
 * either the success text plus the verification URL or the error text. isLoading wraps each
 * repository call, and clearMessages and consumeSuccess let the UI dismiss texts once they have
 * been shown.
 */
package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RegisterViewModel : ViewModel() {
    private val repository = AuthRepository()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _successMessage = MutableStateFlow<String?>(null)
    val successMessage: StateFlow<String?> = _successMessage.asStateFlow()

    private val _verificationUrl = MutableStateFlow<String?>(null)
    val verificationUrl: StateFlow<String?> = _verificationUrl.asStateFlow()

    fun register(username: String, email: String, password: String, confirmPassword: String) {
        _errorMessage.value = null
        _successMessage.value = null

        // An empty confirmPassword is not caught here; it fails the match check below.
        if (username.isBlank() || email.isBlank() || password.isBlank()) {
            _errorMessage.value = "Username, email, and password are required."
            return
        }

        // Counts characters, so "abc12345" (8) passes and "abc1234" (7) fails. This runs after the
        // blank check, so an empty password gets the "required" text instead.
        if (password.length < 8) {
            _errorMessage.value = "Password must contain at least 8 characters."
            return
        }

        if (password != confirmPassword) {
            _errorMessage.value = "Passwords do not match."
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            repository.register(
                username = username.trim(),
                email = email.trim().lowercase(),
                password = password
            ).onSuccess { response ->
                _verificationUrl.value = response.verificationUrl
                // A null server message falls back to the fixed confirmation text.
                _successMessage.value = response.message
                    ?: "Account created. Verification email sent."
            }.onFailure { error ->
                _errorMessage.value = error.message ?: "Registration failed."
            }
            // Set after onSuccess or onFailure has updated the texts, so the UI sees the result
            // before loading ends.
            _isLoading.value = false
        }
    }

    fun resendVerificationEmail(email: String) {
        if (email.isBlank()) {
            _errorMessage.value = "Enter the email address used to create the account."
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            // Only the error is cleared here, so an earlier success text stays visible until a new
            // one replaces it.
            _errorMessage.value = null
            repository.resendEmailVerification(email.trim().lowercase()).onSuccess { response ->
                _successMessage.value = response.message ?: "A new verification email was sent."
            }.onFailure { error ->
                _errorMessage.value = error.message ?: "Unable to resend verification email."
            }
            _isLoading.value = false
        }
    }

    fun clearMessages() {
        _successMessage.value = null
        _errorMessage.value = null
    }

    /**
     * Leaves the error text and verificationUrl untouched, and no method here resets
     * verificationUrl.
     */
    fun consumeSuccess() {
        _successMessage.value = null
    }
}
