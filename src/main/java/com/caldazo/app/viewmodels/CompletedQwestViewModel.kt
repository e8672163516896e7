/*
 * Holds the screen state for a finished qwest attempt: the point balance, the reward tied to that
 * attempt, claim progress and a message for the user, each exposed as a read-only StateFlow.
 * loadCompletionDetails fetches the balance and the reward separately, so if one fails the other
 * still shows. claimReward sends the claim through the repository and turns the response or error
 * into a message. setInitialClaimStatus should run first, so that a reward already claimed is
 * blocked by the guard in claimReward.
 */
package com.caldazo.app.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.QwestPointBalance
import com.caldazo.app.models.RewardItem
import com.caldazo.app.repository.QwestRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class CompletedQwestViewModel(private val repository: QwestRepository = QwestRepository()) : ViewModel() {
    private val _isClaiming = MutableStateFlow(false)
    val isClaiming: StateFlow<Boolean> = _isClaiming.asStateFlow()

    private val _rewardClaimed = MutableStateFlow(false)
    val rewardClaimed: StateFlow<Boolean> = _rewardClaimed.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _qwestPointBalance = MutableStateFlow<QwestPointBalance?>(null)
    val qwestPointBalance: StateFlow<QwestPointBalance?> = _qwestPointBalance.asStateFlow()

    private val _claimableReward = MutableStateFlow<RewardItem?>(null)
    val claimableReward: StateFlow<RewardItem?> = _claimableReward.asStateFlow()

    fun setInitialClaimStatus(claimed: Boolean) {
        _rewardClaimed.value = claimed
    }

    fun loadCompletionDetails(attemptId: Int) {
        viewModelScope.launch {
            try {
                _qwestPointBalance.value = repository.getQwestPointBalance()
            } catch (_: Exception) {
                _qwestPointBalance.value = null
            }

            try {
                // Picks the first reward whose attemptId matches. No match leaves null, the same
                // as a failed fetch.
                _claimableReward.value = repository.getRewards()
                    .firstOrNull { reward -> reward.attemptId == attemptId }
            } catch (_: Exception) {
                _claimableReward.value = null
            }
        }
    }

    fun claimReward(attemptId: Int) {
        // Ignores calls while a claim is running or after one has succeeded.
        if (_isClaiming.value || _rewardClaimed.value) {
            return
        }

        viewModelScope.launch {
            _isClaiming.value = true
            _message.value = null

            try {
                val response = repository.claimReward(attemptId)
                val attempt = response.attempt
                // Only an attempt with rewardClaimed true counts as success. A null attempt or
                // false leaves the reward unclaimed so the user can retry, and shows the server's
                // message if there is one.
                if (attempt?.rewardClaimed == true) {
                    _rewardClaimed.value = true
                    _message.value = response.message ?: "Reward claimed successfully."
                } else {
                    _message.value = response.message ?: "The server did not confirm the reward claim."
                }
            } catch (exception: HttpException) {
                _message.value = readServerMessage(exception)
            } catch (exception: Exception) {
                _message.value = exception.message ?: "Unable to claim the reward."
            } finally {
                // Cleared in finally so that an error cannot leave isClaiming stuck at true.
                _isClaiming.value = false
            }
        }
    }

    /**
     * Returns the message field of the JSON error body. A missing, blank or unparseable body, or
     * one without that field, gives the generic text.
     */
    private fun readServerMessage(exception: HttpException): String {
        return try {
            val body = exception.response()?.errorBody()?.string()
            if (body.isNullOrBlank()) {
                "Unable to claim the reward."
            } else {
                JSONObject(body).optString("message", "Unable to claim the reward.")
            }
        } catch (_: Exception) {
            "Unable to claim the reward."
        }
    }
}
