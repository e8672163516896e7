/*
 * Holds the state of one qwest attempt for the UI and runs the server actions on it: starting a
 * qwest, choosing or clearing a destination stop, checking in by coordinates, recording an earlier
 * visit and finishing an open collection. Each action checks the loading flag and the current
 * attempt, then calls the repository in viewModelScope and publishes the result through read-only
 * StateFlows. While it runs, the loading flag blocks further actions, and the finally block resets
 * it. Failures become a user-facing string in errorMessage, taken from the server's JSON body when
 * possible.
 */
package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.CheckInResponse
import com.caldazo.app.models.QwestAttempt
import com.caldazo.app.models.QwestStop
import com.caldazo.app.repository.QwestRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class ActiveQwestViewModel : ViewModel() {

    /**
     * Each view model creates and owns its own repository instance.
     */
    private val repository = QwestRepository()

    /**
     * Set only by startQwest, either from the attempt's route or from a separate stop request.
     */
    private val _stops = MutableStateFlow<List<QwestStop>>(emptyList())
    val stops: StateFlow<List<QwestStop>> = _stops.asStateFlow()

    /**
     * Null means no attempt has been started, and most actions then refuse with an error instead
     * of calling the server.
     */
    private val _attempt = MutableStateFlow<QwestAttempt?>(null)
    val attempt: StateFlow<QwestAttempt?> = _attempt.asStateFlow()

    /**
     * Filled only by checkIn; the other actions clear it so an old check-in result does not stay
     * on screen.
     */
    private val _lastCheckIn = MutableStateFlow<CheckInResponse?>(null)
    val lastCheckIn: StateFlow<CheckInResponse?> = _lastCheckIn.asStateFlow()

    /**
     * Holds the server's message after a visit recording succeeds, until the UI clears it.
     */
    private val _btdtMessage = MutableStateFlow<String?>(null)
    val btdtMessage: StateFlow<String?> = _btdtMessage.asStateFlow()

    /**
     * Read at the top of every action as a guard, so taps during a request are ignored.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // ---------------------------------------------------------
    // Destination selection
    // ---------------------------------------------------------

    fun selectStop(stopId: Int) {
        // Any call made while another request is running returns here without feedback.
        if (_isLoading.value) return

        val currentAttempt = _attempt.value
        if (currentAttempt == null) {
            _errorMessage.value = "No active qwest attempt."
            return
        }

        // The comparison ignores case, so "ACTIVE" or "Active" also passes.
        if (!currentAttempt.status.equals("active", ignoreCase = true)) {
            _errorMessage.value = "This qwest attempt is not active."
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                // Cleared before the request, so an earlier check-in result does not show next to
                // the newly chosen destination.
                _lastCheckIn.value = null

                val updatedAttempt = repository.selectStop(
                    attemptId = currentAttempt.id,
                    stopId = stopId
                )

                // Replaces the attempt with the server's version as is, without the field merging
                // that checkIn does.
                _attempt.value = updatedAttempt
            } catch (e: HttpException) {
                e.printStackTrace()
                // HttpException is caught before the general Exception so that the server's error
                // body can be read; reversing the order would send HTTP errors to the generic
                // branch.
                _errorMessage.value = readHttpError(
                    exception = e,
                    fallbackMessage = "Unable to select destination."
                )
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = e.message ?: "Unable to select destination."
            } finally {
                // Runs on success and failure alike, so the loading flag never stays stuck on.
                _isLoading.value = false
            }
        }
    }

    /**
     * The callback runs only after the server confirms, never when a guard returns early or the
     * request fails.
     */
    fun clearSelectedStop(onCleared: () -> Unit = {}) {
        if (_isLoading.value) return

        val currentAttempt = _attempt.value
        if (currentAttempt == null) {
            _errorMessage.value = "No active qwest attempt."
            return
        }

        if (!currentAttempt.status.equals("active", ignoreCase = true)) {
            _errorMessage.value = "This qwest attempt is not active."
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                _lastCheckIn.value = null

                val updatedAttempt = repository.clearSelectedStop(
                    attemptId = currentAttempt.id
                )

                _attempt.value = updatedAttempt
                onCleared()
            } catch (e: HttpException) {
                e.printStackTrace()
                _errorMessage.value = readHttpError(
                    exception = e,
                    fallbackMessage = "Unable to cancel destination selection."
                )
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = e.message ?: "Unable to cancel destination selection."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun clearLastCheckIn() {
        _lastCheckIn.value = null
    }

    fun clearBtdtMessage() {
        _btdtMessage.value = null
    }

    fun startQwest(
        qwestId: Int,
        onStarted: () -> Unit = {}
    ) {
        if (_isLoading.value) return

        // Unlike the other actions, the loading flag is set before launch, and all earlier attempt
        // state is wiped so the screen starts empty.
        _isLoading.value = true
        _errorMessage.value = null
        _lastCheckIn.value = null
        _btdtMessage.value = null
        _stops.value = emptyList()
        _attempt.value = null

        viewModelScope.launch {
            try {
                val startedAttempt = repository.startQwest(qwestId)

                // Fall back to the qwest's stop list when the attempt carries no route
                val routeStops = if (startedAttempt.routeStops.isNotEmpty()) {
                    startedAttempt.routeStops
                } else {
                    // This second request shares the same try, so if it fails neither stops nor
                    // attempt is published and the view model stays empty.
                    repository.getQwestStops(qwestId)
                }

                // Stops are published before the attempt, so by the time observers see the attempt
                // its route is already in place.
                _stops.value = routeStops
                _attempt.value = startedAttempt

                onStarted()
            } catch (e: HttpException) {
                e.printStackTrace()
                _errorMessage.value = readHttpError(
                    exception = e,
                    fallbackMessage = "Unable to start qwest."
                )
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = e.message ?: "Unable to start qwest."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun checkIn(latitude: Double, longitude: Double) {
        if (_isLoading.value) return

        val currentAttempt = _attempt.value
        if (currentAttempt == null) {
            _errorMessage.value = "No active qwest attempt."
            return
        }

        if (!currentAttempt.status.equals("active", ignoreCase = true)) {
            _errorMessage.value = "This qwest attempt is not active."
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                // Only the visit message is cleared here; lastCheckIn keeps its old value until
                // the new response replaces it.
                _btdtMessage.value = null

                val checkInResponse = repository.checkIn(
                    attemptId = currentAttempt.id,
                    latitude = latitude,
                    longitude = longitude
                )

                _lastCheckIn.value = checkInResponse

                // Route fields are carried over from the attempt held before the call, and
                // availability and midpoint progress come from the top level of the response, not
                // from its nested attempt.
                _attempt.value = checkInResponse.attempt.copy(
                    totalStops = currentAttempt.totalStops,
                    routeType = currentAttempt.routeType,
                    routeStops = currentAttempt.routeStops,
                    availableStops = checkInResponse.availableStops,
                    completedMidpoints = checkInResponse.completedMidpoints,
                    requiredMidpoints = checkInResponse.requiredMidpoints,
                    completionAvailable = checkInResponse.completionAvailable
                )
            } catch (e: HttpException) {
                e.printStackTrace()
                _errorMessage.value = readHttpError(
                    exception = e,
                    fallbackMessage = "Check-in failed."
                )
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = e.message ?: "Check-in failed."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun recordBtdtVisit(
        stopId: Int,
        visitedOn: String,
        visitedTime: String?,
        onRecorded: () -> Unit = {}
    ) {
        if (_isLoading.value) return

        val currentAttempt = _attempt.value
        if (currentAttempt == null) {
            _errorMessage.value = "No active qwest attempt."
            return
        }

        if (!currentAttempt.status.equals("active", ignoreCase = true)) {
            _errorMessage.value = "This qwest attempt is not active."
            return
        }

        // A date of only spaces is rejected here without a request; for example "  " becomes ""
        // and sets an error.
        val cleanedDate = visitedOn.trim()
        if (cleanedDate.isBlank()) {
            _errorMessage.value = "Enter the date you previously visited this location."
            return
        }

        // An empty or blank time becomes null, so "  " is sent as no time at all.
        val cleanedTime = visitedTime
            ?.trim()
            ?.takeIf { it.isNotBlank() }

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            _lastCheckIn.value = null
            _btdtMessage.value = null

            try {
                val response = repository.recordBtdtVisit(
                    attemptId = currentAttempt.id,
                    stopId = stopId,
                    visitedOn = cleanedDate,
                    visitedTime = cleanedTime
                )

                // Merged like checkIn, but completed stop ids come from the nested attempt when
                // present and from the response's top level otherwise.
                _attempt.value = response.attempt.copy(
                    completedStopIds = response.attempt.completedStopIds ?: response.completedStopIds,
                    totalStops = currentAttempt.totalStops,
                    routeType = currentAttempt.routeType,
                    routeStops = currentAttempt.routeStops,
                    availableStops = response.availableStops,
                    lockedStops = response.lockedStops ?: emptyList(),
                    completedMidpoints = response.completedMidpoints,
                    requiredMidpoints = response.requiredMidpoints,
                    completionAvailable = response.completionAvailable
                )

                _btdtMessage.value = response.message
                // Runs after the message is published, and only on success.
                onRecorded()
            } catch (e: HttpException) {
                e.printStackTrace()
                _errorMessage.value = readHttpError(
                    exception = e,
                    fallbackMessage = "Unable to record the previous visit."
                )
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = e.message ?: "Unable to record the previous visit."
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Unlike the other actions, there is no active-status check, so any attempt held in the view
     * model is sent to the server.
     */
    fun finishOpenCollection() {
        if (_isLoading.value) return

        val currentAttempt = _attempt.value
        if (currentAttempt == null) {
            _errorMessage.value = "No active qwest attempt."
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                val updatedAttempt = repository.finishOpenCollection(currentAttempt.id)
                // The last check-in is cleared only after the server accepts, so a failed finish
                // leaves it in place.
                _lastCheckIn.value = null
                // Only the route fields are carried over here; all other fields come from the
                // server's reply.
                _attempt.value = updatedAttempt.copy(
                    totalStops = currentAttempt.totalStops,
                    routeType = currentAttempt.routeType,
                    routeStops = currentAttempt.routeStops
                )
            } catch (e: HttpException) {
                // This branch and the next do not print the stack trace, unlike the other actions.
                _errorMessage.value = readHttpError(
                    exception = e,
                    fallbackMessage = "Unable to finish this Qwest."
                )
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to finish this Qwest."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    /**
     * Returns the "message" field of a JSON error body, or the fallback in every other case. For
     * example, {"message":"Too far"} gives "Too far", {"error":"x"} gives the fallback, and a
     * plain-text body fails to parse and also gives the fallback.
     */
    private fun readHttpError(
        exception: HttpException,
        fallbackMessage: String
    ): String {
        // Reads the error body as text; a missing response or body gives null, which the next
        // check treats like blank.
        val rawError = exception.response()?.errorBody()?.string()

        if (rawError.isNullOrBlank()) {
            return fallbackMessage
        }

        return try {
            val jsonObject = JSONObject(rawError)
            // optString covers a missing key, and ifBlank covers a key present with an empty or
            // blank value, so the UI never shows an empty error.
            jsonObject.optString("message", fallbackMessage).ifBlank {
                fallbackMessage
            }
        } catch (_: Exception) {
            fallbackMessage
        }
    }
}
