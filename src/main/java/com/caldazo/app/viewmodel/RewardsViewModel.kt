/*
 * Holds rewards screen state as StateFlows, loading the reward list from QwestRepository and
 * claiming rewards one attempt at a time. loadRewards fetches and sorts the list, and isLoading
 * keeps loads from overlapping. claimReward asks the repository to claim, sets a user-facing
 * message and, when the server confirms, reloads the list and emits a one-shot event on
 * rewardClaimedEvents. Both run in viewModelScope, so their work is cancelled when the ViewModel
 * is cleared.
 */
package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.RewardItem
import com.caldazo.app.repository.QwestRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class RewardsViewModel(
    private val repository: QwestRepository = QwestRepository()
) : ViewModel() {
    private val _rewards = MutableStateFlow<List<RewardItem>>(emptyList())
    val rewards: StateFlow<List<RewardItem>> = _rewards.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _claimingAttemptId = MutableStateFlow<Int?>(null)
    val claimingAttemptId: StateFlow<Int?> = _claimingAttemptId.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * One buffered slot lets emit return without waiting on a slow collector; with no replay,
     * events sent while nobody collects are lost.
     */
    private val _rewardClaimedEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val rewardClaimedEvents: SharedFlow<Unit> = _rewardClaimedEvents.asSharedFlow()

    /**
     * Leaves isLoading and claimingAttemptId untouched, so a running load or claim still finishes
     * and may refill these values.
     */
    fun clearSession() {
        _rewards.value = emptyList()
        _message.value = null
        _errorMessage.value = null
    }

    fun loadRewards() {
        if (_isLoading.value) return

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                // Example: unclaimed attempts 5 and 9 plus claimed attempt 7 sort as 9, 5, 7,
                // because false orders before true.
                val list = repository.getRewards()
                // Unclaimed rewards first, newest attempts first within each group
                _rewards.value = list.sortedWith(
                    compareBy<RewardItem> { it.claimed }.thenByDescending { it.attemptId }
                )
            } catch (exception: Exception) {
                exception.printStackTrace()
                _errorMessage.value = exception.message ?: "Unable to load rewards."
                // Emptying the list on failure keeps rewards from an earlier load from being shown
                // beside the error.
                _rewards.value = emptyList()
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun claimReward(attemptId: Int) {
        // A claim already in flight blocks every other claim; claimingAttemptId tells the UI which
        // item is busy.
        if (_claimingAttemptId.value != null) return

        viewModelScope.launch {
            _claimingAttemptId.value = attemptId
            _message.value = null

            try {
                val response = repository.claimReward(attemptId)
                val claimedAttempt = response.attempt

                // A missing attempt or an attempt not marked claimed counts as unconfirmed, so no
                // reload or event follows.
                if (claimedAttempt == null || !claimedAttempt.rewardClaimed) {
                    _message.value = response.message
                        ?: "The server did not confirm the reward claim."
                } else {
                    _message.value = response.message ?: "Reward claimed successfully."
                    // loadRewards launches its own coroutine, so the event below is emitted
                    // without waiting for the refreshed list.
                    loadRewards()
                    _rewardClaimedEvents.emit(Unit)
                }
            } catch (exception: HttpException) {
                _message.value = readServerMessage(exception)
            } catch (exception: Exception) {
                _message.value = exception.message ?: "Unable to claim the reward."
            } finally {
                _claimingAttemptId.value = null
            }
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    /**
     * Uses the message field of a JSON error body; a missing or blank body, unparsable JSON or an
     * absent key gives the default text.
     */
    private fun readServerMessage(exception: HttpException): String {
        return try {
            exception.response()?.errorBody()?.string()
                ?.takeIf { it.isNotBlank() }
                ?.let { JSONObject(it).optString("message", "Unable to claim the reward.") }
                ?: "Unable to claim the reward."
        } catch (_: Exception) {
            "Unable to claim the reward."
        }
    }
}
