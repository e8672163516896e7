/*
 * Loads the user's quest items from the repository into a state flow, with loading and error flows
 * beside it. clearSession empties the list and error so earlier results are not shown again. The
 * attempt lookup reads only the list that is already loaded.
 */
package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.MyQwestItem
import com.caldazo.app.repository.QwestRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MyQwestsViewModel : ViewModel() {

    private val repository = QwestRepository()

    private val _items = MutableStateFlow<List<MyQwestItem>>(emptyList())
    val items = _items.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage = _errorMessage.asStateFlow()

    fun clearSession() {
        _items.value = emptyList()
        _errorMessage.value = null
    }

    fun loadMyQwests() {
        // Skips the call while a load is already in progress.
        if (_isLoading.value) return

        viewModelScope.launch {
            try {
                _isLoading.value = true
                _errorMessage.value = null
                _items.value = repository.getMyQwests()
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = e.message ?: "Unable to load My Adventures."
                // On failure the list is emptied, so items from an earlier load are not shown with
                // the error.
                _items.value = emptyList()
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun getCompletedItemByAttemptId(attemptId: Int): MyQwestItem? {
        // Returns null when nothing is loaded or no attempt id matches; with duplicate ids the
        // first match wins.
        return items.value.firstOrNull { it.attempt.id == attemptId }
    }
}
