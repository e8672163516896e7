package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.Qwest
import com.caldazo.app.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Holds the builder's Qwest list, the selected Qwest, and loading and error state, all updated
 * from coroutines in viewModelScope.
 */
class QwestBuilderViewModel : ViewModel() {

    private val _qwests = MutableStateFlow<List<Qwest>>(emptyList())

    private val _isLoading = MutableStateFlow(false)

    private val _errorMessage = MutableStateFlow<String?>(null)

    /**
     * Submit failures go here rather than to _errorMessage, so submit errors can be shown apart
     * from publish and archive errors.
     */
    private val _submitErrorMessage = MutableStateFlow<String?>(null)

    // ─── Selected Qwest detail ────────────────────────────────────────────────

    private val _selectedQwest = MutableStateFlow<Qwest?>(null)

    fun submitQwest(
        qwestId: Int,
        onSuccess: (Qwest) -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            _submitErrorMessage.value = null
            try {
                val submittedQwest = RetrofitClient.qwestApi.submitBuilderQwest(qwestId)
                _selectedQwest.value = submittedQwest
                // Only the entry with the same id is replaced. If the Qwest is not loaded, the
                // list stays unchanged.
                _qwests.value = _qwests.value.map { qwest ->
                    if (qwest.id == submittedQwest.id) submittedQwest else qwest
                }
                _submitErrorMessage.value = null
                // State is updated before this callback. An exception it throws is caught below
                // and shown as a submit error.
                onSuccess(submittedQwest)
            } catch (e: HttpException) {
                _submitErrorMessage.value = readHttpError(
                    exception = e,
                    fallbackMessage = "Unable to submit this Qwest."
                )
            } catch (e: Exception) {
                _submitErrorMessage.value = e.message ?: "Unable to submit this Qwest."
            } finally {
                // The flag is shared, so with overlapping calls the first one to finish clears it.
                _isLoading.value = false
            }
        }
    }

    /**
     * Publish a Qwest and replace it in the loaded list.
     */
    fun publishQwest(
        qwestId: Int,
        onSuccess: (Qwest) -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                // This response wraps the Qwest in a field, unlike the submit and archive calls.
                val publishedQwest = RetrofitClient.qwestApi.publishBuilderQwest(qwestId).qwest
                _selectedQwest.value = publishedQwest
                _qwests.value = _qwests.value.map { qwest ->
                    if (qwest.id == publishedQwest.id) publishedQwest else qwest
                }
                onSuccess(publishedQwest)
            } catch (e: HttpException) {
                _errorMessage.value = readHttpError(
                    exception = e,
                    fallbackMessage = "You do not have permission to publish this Qwest."
                )
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to publish this Qwest."
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Archive a Qwest and remove it from the loaded list.
     */
    fun archiveQwest(
        qwestId: Int,
        onSuccess: (Qwest) -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val archivedQwest = RetrofitClient.qwestApi.archiveBuilderQwest(qwestId)
                // It stays selected here even though the filter below removes it from the list.
                _selectedQwest.value = archivedQwest
                _qwests.value = _qwests.value.filter { qwest ->
                    qwest.id != archivedQwest.id
                }
                onSuccess(archivedQwest)
            } catch (e: HttpException) {
                _errorMessage.value = readHttpError(
                    exception = e,
                    fallbackMessage = "Unable to archive this Qwest."
                )
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to archive this Qwest."
            } finally {
                _isLoading.value = false
            }
        }
    }

}
