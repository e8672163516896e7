/*
 * Holds the state for a profile screen, exposing each piece as a read-only StateFlow backed by a
 * private MutableStateFlow that only this class writes. loadProfile fetches the profile, the Qwest
 * point history and the badges through the repository, and each fetch has its own error flow.
 * submitAppIssue and deleteAccount each run one repository call in viewModelScope, set a busy flag
 * while it runs, and report failures through a dedicated error flow. clearSession and the clear
 * functions reset state that the UI has consumed.
 */
package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.ProfileResponse
import com.caldazo.app.models.QwestPointHistory
import com.caldazo.app.models.UserBadge
import com.caldazo.app.repository.QwestRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Uses a newly constructed QwestRepository when none is passed in, so callers can supply another
 * instance in its place.
 */
class ProfileViewModel(
    private val repository: QwestRepository = QwestRepository()
) : ViewModel() {
    /**
     * Each pair below follows one rule: the underscored MutableStateFlow is written only inside
     * this class, and its asStateFlow view is what observers collect.
     */
    private val _profile = MutableStateFlow<ProfileResponse?>(null)
    val profile: StateFlow<ProfileResponse?> = _profile.asStateFlow()
    private val _qwestPointHistory = MutableStateFlow<QwestPointHistory?>(null)
    val qwestPointHistory: StateFlow<QwestPointHistory?> = _qwestPointHistory.asStateFlow()
    private val _qwestPointsError = MutableStateFlow<String?>(null)
    val qwestPointsError: StateFlow<String?> = _qwestPointsError.asStateFlow()
    private val _badges = MutableStateFlow<List<UserBadge>>(emptyList())
    val badges: StateFlow<List<UserBadge>> = _badges.asStateFlow()
    private val _badgesError = MutableStateFlow<String?>(null)
    val badgesError: StateFlow<String?> = _badgesError.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    private val _isDeletingAccount = MutableStateFlow(false)
    val isDeletingAccount: StateFlow<Boolean> = _isDeletingAccount.asStateFlow()
    private val _deleteAccountError = MutableStateFlow<String?>(null)
    val deleteAccountError: StateFlow<String?> = _deleteAccountError.asStateFlow()
    private val _isSubmittingAppIssue = MutableStateFlow(false)
    val isSubmittingAppIssue: StateFlow<Boolean> = _isSubmittingAppIssue.asStateFlow()
    private val _appIssueError = MutableStateFlow<String?>(null)
    val appIssueError: StateFlow<String?> = _appIssueError.asStateFlow()
    private val _appIssueConfirmation = MutableStateFlow<String?>(null)
    val appIssueConfirmation: StateFlow<String?> = _appIssueConfirmation.asStateFlow()

    /**
     * Resets every flow to its initial value except _isLoading, so any load already in progress
     * still finishes and clears that flag itself.
     */
    fun clearSession() {
        _profile.value = null
        _qwestPointHistory.value = null
        _errorMessage.value = null
        _qwestPointsError.value = null
        _badges.value = emptyList()
        _badgesError.value = null
        _isDeletingAccount.value = false
        _deleteAccountError.value = null
        _isSubmittingAppIssue.value = false
        _appIssueError.value = null
        _appIssueConfirmation.value = null
    }

    fun clearDeleteAccountError() {
        _deleteAccountError.value = null
    }

    fun clearAppIssueMessages() {
        _appIssueError.value = null
        _appIssueConfirmation.value = null
    }

    fun submitAppIssue(
        category: String,
        summary: String,
        details: String,
        appVersion: String?,
        buildNumber: String?,
        osVersion: String?,
        deviceModel: String?,
        onSuccess: () -> Unit
    ) {
        // Ignores a repeat call while a submission is running, so one report is not sent twice.
        if (_isSubmittingAppIssue.value) {
            return
        }
        viewModelScope.launch {
            _isSubmittingAppIssue.value = true
            _appIssueError.value = null
            // Clears the result of any earlier attempt so that only the outcome of this submission
            // is shown.
            _appIssueConfirmation.value = null
            try {
                // The summary and details are trimmed before they are sent, while the category and
                // device fields are passed through unchanged.
                val response = repository.submitAppIssue(
                    category = category,
                    summary = summary.trim(),
                    details = details.trim(),
                    appVersion = appVersion,
                    buildNumber = buildNumber,
                    osVersion = osVersion,
                    deviceModel = deviceModel
                )
                // The confirmation text is built from the reportId field of the repository's
                // response.
                _appIssueConfirmation.value = "Problem report #${response.reportId} submitted."
                onSuccess()
            } catch (e: Exception) {
                _appIssueError.value = e.message ?: "Unable to submit problem report."
            } finally {
                // The finally block clears the busy flag after both success and failure, which
                // allows a retry after an error.
                _isSubmittingAppIssue.value = false
            }
        }
    }

    fun deleteAccount(password: String, onSuccess: () -> Unit) {
        if (_isDeletingAccount.value) {
            return
        }
        viewModelScope.launch {
            _isDeletingAccount.value = true
            _deleteAccountError.value = null
            try {
                // onSuccess runs only if the repository call returns without throwing, so a
                // failure never triggers it.
                repository.deleteAccount(password)
                onSuccess()
            } catch (e: Exception) {
                _deleteAccountError.value = e.message ?: "Unable to delete account."
            } finally {
                _isDeletingAccount.value = false
            }
        }
    }

    /**
     * The three fetches below run one after another in separate try blocks, so one failure does
     * not stop the others. For example, if getProfile throws and getQwestPointHistory succeeds,
     * errorMessage is set and the history is still updated. A failed fetch leaves the earlier
     * value of its flow in place.
     */
    fun loadProfile() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            _qwestPointsError.value = null
            _badgesError.value = null
            try {
                _profile.value = repository.getProfile()
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to load profile."
            }
            try {
                _qwestPointHistory.value = repository.getQwestPointHistory()
            } catch (e: Exception) {
                _qwestPointsError.value = e.message ?: "Unable to load Qwest Points."
            }
            try {
                _badges.value = repository.getProfileBadges().badges
            } catch (e: Exception) {
                _badgesError.value = e.message ?: "Unable to load badges."
            }
            // The loading flag stays true until all three fetches have finished.
            _isLoading.value = false
        }
    }
}
