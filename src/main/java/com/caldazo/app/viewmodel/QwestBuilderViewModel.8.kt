package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.CreateRoutePointRequest
import com.caldazo.app.models.Qwest
import com.caldazo.app.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class QwestBuilderViewModel : ViewModel() {
    private val _qwests = MutableStateFlow<List<Qwest>>(emptyList())
    private val _isLoading = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _selectedQwest = MutableStateFlow<Qwest?>(null)

    /**
     * Refetches without touching _isLoading or _errorMessage, so no spinner or error reaches the
     * UI.
     */
    fun refreshQwestSilently(qwestId: Int) {
        viewModelScope.launch {
            try {
                val refreshedQwest = RetrofitClient.qwestApi.getBuilderQwest(qwestId)
                _selectedQwest.value = refreshedQwest
                // Only an entry with the same id is replaced. A Qwest missing from the list is not
                // added.
                _qwests.value = _qwests.value.map { existingQwest ->
                    if (existingQwest.id == refreshedQwest.id) {
                        refreshedQwest
                    } else {
                        existingQwest
                    }
                }
            } catch (_: Exception) {
                // Silent refresh: failures leave the current state untouched.
            }
        }
    }

    fun loadQwest(qwestId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                val qwest = RetrofitClient.qwestApi.getBuilderQwest(qwestId)
                _selectedQwest.value = qwest
                _qwests.value = _qwests.value.map { currentQwest ->
                    if (currentQwest.id == qwest.id) qwest else currentQwest
                }
            } catch (exception: Exception) {
                // Falls back to a fixed text because an exception's message may be null.
                _errorMessage.value = exception.message ?: "Unable to load this Qwest."
            } finally {
                // Runs on success and failure alike, so loading never stays stuck at true.
                _isLoading.value = false
            }
        }
    }

    fun createRoutePoint(
        qwestId: Int,
        pointType: String,
        isRequired: Boolean,
        title: String,
        description: String?,
        story: String?,
        latitude: Double,
        longitude: Double,
        radius: Int,
        points: Int,
        onSuccess: () -> Unit
    ) {
        // Returns while any load or save is running, so repeated taps cannot submit the same point
        // twice.
        if (_isLoading.value) {
            return
        }

        // Set before launching, not inside the coroutine, so a second call arriving before the
        // coroutine starts already sees true.
        _isLoading.value = true
        viewModelScope.launch {
            _errorMessage.value = null

            try {
                RetrofitClient.qwestApi.createBuilderRoutePoint(
                    qwestId = qwestId,
                    body = CreateRoutePointRequest(
                        pointType = pointType,
                        isRequired = isRequired,
                        title = title,
                        description = description,
                        story = story,
                        latitude = latitude,
                        longitude = longitude,
                        radiusMeters = radius,
                        points = points
                    )
                )
                // If this refetch throws, the point is already created but onSuccess is skipped
                // and the error message is set.
                _selectedQwest.value = RetrofitClient.qwestApi.getBuilderQwest(qwestId)
                onSuccess()
            } catch (exception: Exception) {
                _errorMessage.value = exception.message ?: "Unable to save the route point."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun deleteRoutePoint(
        qwestId: Int,
        pointId: Int,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                val response = RetrofitClient.qwestApi.deleteBuilderRoutePoint(
                    qwestId = qwestId,
                    pointId = pointId
                )
                // A non-2xx response does not throw here, so it is turned into an exception to
                // reach the catch with the status code.
                if (!response.isSuccessful) {
                    throw IllegalStateException("Unable to delete route point. Server returned ${response.code()}.")
                }

                _selectedQwest.value = RetrofitClient.qwestApi.getBuilderQwest(qwestId)
                onSuccess()
            } catch (exception: Exception) {
                _errorMessage.value = exception.message ?: "Unable to delete the route point."
            } finally {
                _isLoading.value = false
            }
        }
    }

}
