/*
 * Loads the full qwest list on creation and nearby qwests on demand through QwestRepository,
 * exposing each with its own loading flag and error message as state flows. Nearby calls are
 * tagged with an incrementing id, and clearNearbyQwests bumps it too, so only the latest call may
 * write nearby list, error or loading state.
 */
package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.Qwest
import com.caldazo.app.repository.QwestRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ExploreViewModel : ViewModel() {

    private val repository = QwestRepository()

    private val _qwests = MutableStateFlow<List<Qwest>>(emptyList())
    val qwests: StateFlow<List<Qwest>> = _qwests.asStateFlow()

    private val _nearbyQwests = MutableStateFlow<List<Qwest>>(emptyList())
    val nearbyQwests: StateFlow<List<Qwest>> = _nearbyQwests.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isNearbyLoading = MutableStateFlow(false)
    val isNearbyLoading: StateFlow<Boolean> = _isNearbyLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _nearbyErrorMessage = MutableStateFlow<String?>(null)
    val nearbyErrorMessage: StateFlow<String?> = _nearbyErrorMessage.asStateFlow()
    private var nearbyRequestId = 0

    init {
        loadQwests()
    }

    /**
     * This path has no request id, so overlapping calls can finish in any order and the last to
     * finish sets the list.
     */
    fun loadQwests() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                _qwests.value = repository.getQwests()
            } catch (e: Exception) {
                e.printStackTrace()
                // A fixed text is used when the exception has no message, and the list is emptied
                // so old qwests are not shown beside the error.
                _errorMessage.value = e.message ?: "Unable to load qwests."
                _qwests.value = emptyList()
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadNearbyQwests(latitude: Double, longitude: Double, radiusMiles: Int) {
        // Results from superseded requests are dropped.
        val requestId = nearbyRequestId + 1
        nearbyRequestId = requestId
        // Loading and error state are set before launch, so observers see them change at once,
        // before the coroutine runs.
        _isNearbyLoading.value = true
        _nearbyErrorMessage.value = null

        viewModelScope.launch {
            try {
                val nearby = repository.getNearbyQwests(latitude, longitude, radiusMiles)
                if (requestId == nearbyRequestId) {
                    _nearbyQwests.value = nearby
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (requestId == nearbyRequestId) {
                    _nearbyQwests.value = emptyList()
                    _nearbyErrorMessage.value = e.message ?: "Unable to load nearby qwests."
                }
            } finally {
                // A superseded call leaves the flag alone because a newer call or
                // clearNearbyQwests now owns it; e.g. call 3 in flight, then clear makes the id 4,
                // so call 3 skips all its writes.
                if (requestId == nearbyRequestId) {
                    _isNearbyLoading.value = false
                }
            }
        }
    }

    fun clearNearbyQwests() {
        nearbyRequestId += 1
        _nearbyQwests.value = emptyList()
        _nearbyErrorMessage.value = null
        _isNearbyLoading.value = false
    }
}
