package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.MoveRoutePointRequest
import com.caldazo.app.models.Qwest
import com.caldazo.app.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class QwestBuilderViewModel : ViewModel() {

    private val _qwests = MutableStateFlow<List<Qwest>>(emptyList())
    private val _archivedQwests = MutableStateFlow<List<Qwest>>(emptyList())
    private val _isLoading = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _selectedQwest = MutableStateFlow<Qwest?>(null)
    fun restoreQwest(qwestId: Int, onSuccess: (Qwest) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            // Clears any earlier error so a stale message is not shown after this attempt.
            _errorMessage.value = null
            try {
                val restoredQwest = RetrofitClient.qwestApi.restoreBuilderQwest(qwestId)
                // Moves the Qwest from the archived list to the end of the active list.
                _archivedQwests.value = _archivedQwests.value.filterNot { it.id == restoredQwest.id }
                _qwests.value = _qwests.value + restoredQwest
                _selectedQwest.value = restoredQwest
                onSuccess(restoredQwest)
            } catch (exception: HttpException) {
                // HttpException must stay above the generic Exception catch, or the server's error
                // text would never be read here.
                _errorMessage.value = readHttpError(exception, "Unable to restore this Qwest.")
            } catch (exception: Exception) {
                _errorMessage.value = exception.message ?: "Unable to restore this Qwest."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun reopenQwest(qwestId: Int, onSuccess: (Qwest) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val reopenedQwest = RetrofitClient.qwestApi.reopenBuilderQwest(qwestId)
                _selectedQwest.value = reopenedQwest
                // Only replaces an entry with the same id; if the Qwest is not in the list, the
                // list is left as it is.
                _qwests.value = _qwests.value.map { if (it.id == reopenedQwest.id) reopenedQwest else it }
                onSuccess(reopenedQwest)
            } catch (exception: Exception) {
                _errorMessage.value = exception.message ?: "Unable to reopen this Qwest for editing."
            } finally {
                _isLoading.value = false
            }
        }
    }


    fun moveRoutePoint(qwestId: Int, pointId: Int, direction: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                RetrofitClient.qwestApi.moveRoutePoint(qwestId, pointId, MoveRoutePointRequest(direction))
                // Re-fetches the Qwest so the point order comes from the server instead of being
                // reordered locally.
                loadQwest(qwestId)
                onSuccess()
            } catch (exception: Exception) {
                _errorMessage.value = exception.message ?: "Unable to move route point."
            } finally {
                _isLoading.value = false
            }
        }
    }


    fun deleteQwest(qwestId: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                // This call yields a Response, so non-2xx statuses arrive here rather than as
                // exceptions and are checked through isSuccessful.
                val response = RetrofitClient.qwestApi.deleteBuilderQwest(qwestId)
                if (response.isSuccessful) {
                    _qwests.value = _qwests.value.filterNot { it.id == qwestId }
                    // Clears the selection only when it is the deleted Qwest.
                    if (_selectedQwest.value?.id == qwestId) {
                        _selectedQwest.value = null
                    }
                    onSuccess()
                } else {
                    // Prefer the server's "error" field; fall back when the body is missing or not JSON.
                    val message = response.errorBody()?.string()?.takeIf { it.isNotBlank() }?.let { body ->
                        try {
                            // optString returns the fallback when the JSON has no "error" key, so
                            // a parsable body without it still gives a message.
                            JSONObject(body).optString("error", "Unable to delete this Qwest.")
                        } catch (parseException: Exception) {
                            "Unable to delete this Qwest."
                        }
                    } ?: "Unable to delete this Qwest."
                    _errorMessage.value = message
                }
            } catch (exception: Exception) {
                _errorMessage.value = exception.message ?: "Unable to delete this Qwest."
            } finally {
                _isLoading.value = false
            }
        }
    }
}
