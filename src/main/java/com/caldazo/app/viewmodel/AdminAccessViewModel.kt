/*
 * Holds the admin access response from the API as an observable flow, starting as null and reset
 * to null on clear or reload. A generation counter, bumped by both loadAccess and clearSession,
 * lets a late reply from an older request be ignored rather than overwrite newer state.
 */
package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.AdminAccessResponse
import com.caldazo.app.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AdminAccessViewModel : ViewModel() {
    private var requestGeneration = 0

    private val _access = MutableStateFlow<AdminAccessResponse?>(null)
    val access: StateFlow<AdminAccessResponse?> = _access.asStateFlow()

    fun clearSession() {
        // Bumping the counter makes any in-flight loadAccess reply fail its generation check, so
        // it cannot restore access after the session is cleared.
        requestGeneration += 1
        _access.value = null
    }

    fun loadAccess() {
        // Results from superseded requests are dropped.
        val generation = ++requestGeneration
        _access.value = null
        viewModelScope.launch {
            try {
                val response = RetrofitClient.qwestApi.getMobileAdminAccess()
                if (generation == requestGeneration) {
                    _access.value = response
                }
            } catch (e: Exception) {
                if (generation == requestGeneration) {
                    _access.value = null
                }
            }
        }
    }
}
