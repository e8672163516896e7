/*
 * Validates the credentials, sends a login request through the repository on the view model scope
 * and publishes the outcome as read-only state flows. A success sets the user, a required
 * agreement sets a token instead, and anything else sets an error message. The user and token are
 * one-shot results: after acting on one, the UI calls the matching consume method so it is not
 * handled again. Loading is raised for the request and cleared in finally, whatever the outcome.
 */
package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.User
import com.caldazo.app.repository.QwestRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class LoginViewModel : ViewModel() {

    private val repository = QwestRepository()

    private val _user = MutableStateFlow<User?>(null)
    val user = _user.asStateFlow()

    private val _agreementToken = MutableStateFlow<String?>(null)
    val agreementToken = _agreementToken.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()

    fun consumeLoginSuccess() {
        _user.value = null
    }

    fun consumeAgreementRequired() {
        _agreementToken.value = null
    }

    fun login(username: String, password: String) {
        // Blank input fails at once with no network call; loading is never raised on this path.
        if (username.isBlank() || password.isBlank()) {
            _errorMessage.value = "Username and password are required."
            return
        }

        viewModelScope.launch {
            try {
                _isLoading.value = true
                _errorMessage.value = null
                // Clears any earlier token so an old agreement prompt does not fire again on a new
                // attempt.
                _agreementToken.value = null

                val response = repository.login(
                    username.trim(),
                    password
                )

                // A required agreement that comes with a blank token is not acted on here and
                // falls through to the user and message checks.
                if (response.agreementRequired && !response.agreementToken.isNullOrBlank()) {
                    _agreementToken.value = response.agreementToken
                    _user.value = null
                } else if (response.user != null) {
                    _user.value = response.user
                } else {
                    _errorMessage.value = response.message ?: "Login failed."
                }
            } catch (e: HttpException) {
                // Prefers the server's own error text over the exception's message.
                _errorMessage.value = readHttpError(e, "Login failed.")
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Login failed."
            } finally {
                _isLoading.value = false
            }
        }
    }

    private fun readHttpError(
        exception: HttpException,
        fallbackMessage: String
    ): String {
        // With no error response or body, the fallback is returned without any parsing.
        val errorBody = exception.response()?.errorBody()?.string() ?: return fallbackMessage

        return try {
            // optString supplies the fallback when "error" is missing, ifBlank covers an empty
            // value, and a body that is not JSON lands in the catch.
            JSONObject(errorBody)
                .optString("error", fallbackMessage)
                .ifBlank { fallbackMessage }
        } catch (_: Exception) {
            fallbackMessage
        }
    }
}
