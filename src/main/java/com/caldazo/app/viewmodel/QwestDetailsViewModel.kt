/*
 * Lets a screen check whether a Qwest can be restarted and then restart it, exposing loading,
 * progress and error state as read-only flows. Eligibility is true only when the id appears among
 * the user's own Qwests, and any failure counts as not eligible. A restart failure becomes a
 * message in restartError, read from the HTTP error body when possible.
 */
package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.repository.QwestRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class QwestDetailsViewModel : ViewModel() {
    private val repository = QwestRepository()

    private val _canRestart = MutableStateFlow(false)
    val canRestart: StateFlow<Boolean> = _canRestart.asStateFlow()

    private val _restartEligibilityLoading = MutableStateFlow(false)
    val restartEligibilityLoading: StateFlow<Boolean> = _restartEligibilityLoading.asStateFlow()

    private val _isRestarting = MutableStateFlow(false)
    val isRestarting: StateFlow<Boolean> = _isRestarting.asStateFlow()

    private val _restartError = MutableStateFlow<String?>(null)
    val restartError: StateFlow<String?> = _restartError.asStateFlow()

    fun loadRestartEligibility(qwestId: Int) {
        viewModelScope.launch {
            _restartEligibilityLoading.value = true
            try {
                val myQwests = repository.getMyQwests()
                _canRestart.value = myQwests.any { it.qwest.id == qwestId }
            } catch (_: Exception) {
                // Any failure, network or otherwise, hides the restart option instead of reporting
                // an error.
                _canRestart.value = false
            } finally {
                _restartEligibilityLoading.value = false
            }
        }
    }

    fun restartQwest(qwestId: Int, onRestarted: () -> Unit) {
        // Returns early while a restart is in flight, so repeated calls don't start overlapping
        // requests.
        if (_isRestarting.value) return

        viewModelScope.launch {
            _isRestarting.value = true
            _restartError.value = null
            try {
                repository.restartQwest(qwestId)
                // Runs only when restartQwest completed without throwing.
                onRestarted()
            } catch (e: HttpException) {
                _restartError.value = e.readHttpError("Unable to restart Qwest.")
            } catch (e: Exception) {
                _restartError.value = e.message ?: "Unable to restart Qwest."
            } finally {
                _isRestarting.value = false
            }
        }
    }

    fun clearRestartError() {
        _restartError.value = null
    }

    /**
     * Returns the message field of a JSON error body, or fallback when the body is blank, is not
     * valid JSON, or has a blank message; for example, {"message":"Already started"} yields
     * Already started.
     */
    private fun HttpException.readHttpError(fallback: String): String {
        val body = response()?.errorBody()?.string().orEmpty()
        if (body.isBlank()) return fallback

        return try {
            val json = JSONObject(body)
            val message = json.optString("message", fallback)
            if (message.isBlank()) fallback else message
        } catch (_: Exception) {
            fallback
        }
    }
}
