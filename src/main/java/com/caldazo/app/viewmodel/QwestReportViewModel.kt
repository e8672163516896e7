/*
 * Sends a user's report about a Qwest through the repository and exposes three read-only
 * StateFlows to the UI: a submitting flag, an error text and a success text. submitReport clears
 * both texts and raises the flag, then sets exactly one of them from the outcome and lowers the
 * flag again. clearResult lets the UI dismiss whichever text is shown.
 */
package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.repository.QwestRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class QwestReportViewModel(
    private val repository: QwestRepository = QwestRepository()
) : ViewModel() {
    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _successMessage = MutableStateFlow<String?>(null)
    val successMessage: StateFlow<String?> = _successMessage.asStateFlow()

    fun submitReport(qwestId: Int, category: String, details: String) {
        // Returns early when a submission is already flagged.
        if (_isSubmitting.value) return

        viewModelScope.launch {
            _isSubmitting.value = true
            _error.value = null
            _successMessage.value = null

            try {
                val report = repository.reportQwest(
                    qwestId = qwestId,
                    category = category,
                    details = details.trim().ifEmpty { null }
                )
                _successMessage.value = report.message ?: "Thank you. This Qwest was sent for review."
            } catch (exception: HttpException) {
                // Only 403, 404 and 409 get their own texts; any other HTTP status, such as 500,
                // gets the generic retry text.
                _error.value = when (exception.code()) {
                    403 -> "You cannot report this Qwest."
                    404 -> "This Qwest is no longer available."
                    409 -> "You already have an unresolved report for this Qwest."
                    else -> "The report could not be submitted. Please try again."
                }
            } catch (exception: Exception) {
                // Catches failures that are not HTTP status errors, so the message points to the
                // connection rather than the server.
                _error.value = "The report could not be submitted. Check your connection and try again."
            } finally {
                // Runs on success and on every caught failure, so a failed attempt never leaves
                // later submissions blocked.
                _isSubmitting.value = false
            }
        }
    }

    fun clearResult() {
        _error.value = null
        _successMessage.value = null
    }
}
