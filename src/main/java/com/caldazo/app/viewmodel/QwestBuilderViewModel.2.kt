package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.BetaInvitation
import com.caldazo.app.models.BetaTesterStats
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.RedeemBetaInvitationRequest
import com.caldazo.app.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class QwestBuilderViewModel : ViewModel() {
    private val _betaTesterStats = MutableStateFlow<BetaTesterStats?>(null)
    val betaTesterStats: StateFlow<BetaTesterStats?> = _betaTesterStats

    private val _isLoading = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)

    /**
     * Unlike the other calls, this leaves loading and error state untouched.
     */
    fun loadBetaTesterStats() {
        viewModelScope.launch {
            try {
                val response = RetrofitClient.qwestApi.getBetaTesterStats()
                _betaTesterStats.value = response
            } catch (error: Exception) {
                // Failures are ignored; the stats stay unchanged and no error is shown.
            }
        }
    }

    fun createBetaInvitation(qwestId: Int, onSuccess: (BetaInvitation) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val invitation = RetrofitClient.qwestApi.createBuilderBetaInvitation(qwestId)
                // onSuccess runs inside try, so an exception thrown by the callback is reported as
                // an error message.
                onSuccess(invitation)
            } catch (error: HttpException) {
                _errorMessage.value = readHttpError(error, "Unable to create a Beta invitation.")
            } catch (error: Exception) {
                _errorMessage.value = error.message ?: "Unable to create a Beta invitation."
            } finally {
                // Runs on success, failure and cancellation alike, so loading never stays stuck
                // on.
                _isLoading.value = false
            }
        }
    }

    fun revokeBetaInvitations(qwestId: Int, onSuccess: () -> Unit = {}) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val response = RetrofitClient.qwestApi.revokeBuilderBetaInvitations(qwestId)
                // A Response return type does not throw on non-2xx codes, so a failure status is
                // turned into an exception here. The general catch below then shows its message.
                if (!response.isSuccessful()) {
                    throw IllegalStateException("Unable to revoke invitation links. Server returned " + response.code() + ".")
                }
                onSuccess()
            } catch (error: HttpException) {
                _errorMessage.value = readHttpError(error, "Unable to revoke Beta invitation links.")
            } catch (error: Exception) {
                _errorMessage.value = error.message ?: "Unable to revoke Beta invitation links."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun redeemBetaInvitation(
        invitationText: String,
        onSuccess: (Qwest) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // The token is the last path segment of the link, without any query string.
        val token = invitationText.trim().substringAfterLast('/').substringBefore('?')
        // The token is whatever follows the last '/' and precedes any '?', so
        // "…/join/AbC12?src=share" yields "AbC12". Input ending in '/' gives a blank token and
        // shows this message without a request. onError is not called in that case.
        if (token.isBlank()) {
            _errorMessage.value = "Enter a Beta invitation link."
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val qwest = RetrofitClient.qwestApi.redeemBetaInvitation(RedeemBetaInvitationRequest(token))
                loadBetaTestQwests()
                onSuccess(qwest)
            } catch (error: HttpException) {
                val message = readHttpError(error, "Unable to join this Beta test.")
                _errorMessage.value = message
                onError(message)
            } catch (error: Exception) {
                val message = error.message ?: "Unable to join this Beta test."
                _errorMessage.value = message
                onError(message)
            } finally {
                _isLoading.value = false
            }
        }
    }

}
