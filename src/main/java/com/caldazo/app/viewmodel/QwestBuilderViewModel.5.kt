package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.BranchingRuleRequest
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.UpdateRoutePointRequest
import com.caldazo.app.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Each edit sends the change and then reloads the whole Qwest, so _selectedQwest holds the
 * server's saved state rather than a local copy.
 */
class QwestBuilderViewModel : ViewModel() {

    private val _isLoading = MutableStateFlow(false)

    private val _errorMessage = MutableStateFlow<String?>(null)

    private val _selectedQwest = MutableStateFlow<Qwest?>(null)

    fun cloneRoutePoint(
        qwestId: Int,
        pointId: Int,
        onSuccess: () -> Unit
    ) {
        // Ignores the call while another request is running. The flag is only set inside the
        // coroutine.
        if (_isLoading.value) return
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val api = RetrofitClient.qwestApi
                api.cloneBuilderRoutePoint(qwestId, pointId)
                // If the clone succeeds but this reload fails, an error is shown and onSuccess is
                // not called.
                _selectedQwest.value = api.getBuilderQwest(qwestId)
                onSuccess()
            } catch (e: HttpException) {
                _errorMessage.value = readHttpError(e, "Unable to clone this route point.")
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to clone this route point."
            } finally {
                // Reset after success, failure or cancellation, so later calls are not blocked by
                // the loading guard.
                _isLoading.value = false
            }
        }
    }

    fun updateBranchingRules(
        qwestId: Int,
        pointId: Int,
        choicePrompt: String?,
        nextStopIds: List<Int>,
        prerequisiteStopIds: List<Int>,
        lockedVisibility: String,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val api = RetrofitClient.qwestApi
                api.updateBranchingRules(
                    qwestId,
                    pointId,
                    BranchingRuleRequest(choicePrompt, nextStopIds, prerequisiteStopIds, lockedVisibility)
                )
                _selectedQwest.value = api.getBuilderQwest(qwestId)
                onSuccess()
            } catch (e: HttpException) {
                _errorMessage.value = readHttpError(e, "Unable to save story choices.")
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to save story choices."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun updateRoutePoint(
        qwestId: Int,
        pointId: Int,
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
        if (_isLoading.value) return
        // Set before launching, so a second call made before the coroutine starts is already
        // rejected.
        _isLoading.value = true
        viewModelScope.launch {
            // Clears any earlier error, so only this save's outcome is shown.
            _errorMessage.value = null
            try {
                val api = RetrofitClient.qwestApi
                api.updateBuilderRoutePoint(
                    qwestId,
                    pointId,
                    UpdateRoutePointRequest(
                        pointType = pointType,
                        isRequired = isRequired,
                        title = title,
                        description = description,
                        story = story,
                        latitude = latitude,
                        longitude = longitude,
                        radius = radius,
                        points = points
                    )
                )
                // Refresh the selected Qwest with the saved values.
                _selectedQwest.value = api.getBuilderQwest(qwestId)
                onSuccess()
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to update the route point."
            } finally {
                _isLoading.value = false
            }
        }
    }

}
