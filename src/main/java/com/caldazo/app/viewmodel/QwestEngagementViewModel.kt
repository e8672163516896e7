/*
 * Holds the current user's saved and favorited qwests, per-qwest favorite counts, in-flight
 * request ids, loading and error state as state flows for the UI. refresh loads the engagement
 * index and My List from the repository, replaces the id sets and saved list, and merges counts
 * through synchronizeQwests. toggleSaved and toggleFavorite go through mutate, which marks the
 * qwest busy, runs one repository call and hands the returned QwestEngagementState to applyState.
 * clearSession resets every flow to its empty value.
 */
package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestEngagementState
import com.caldazo.app.repository.QwestRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.time.Instant

class QwestEngagementViewModel : ViewModel() {

    private val repository = QwestRepository()

    private val _savedQwests = MutableStateFlow<List<Qwest>>(emptyList())
    val savedQwests: StateFlow<List<Qwest>> = _savedQwests.asStateFlow()

    private val _savedQwestIds = MutableStateFlow<Set<Int>>(emptySet())
    val savedQwestIds: StateFlow<Set<Int>> = _savedQwestIds.asStateFlow()

    private val _favoritedQwestIds = MutableStateFlow<Set<Int>>(emptySet())
    val favoritedQwestIds: StateFlow<Set<Int>> = _favoritedQwestIds.asStateFlow()

    private val _favoriteCounts = MutableStateFlow<Map<Int, Int>>(emptyMap())
    val favoriteCounts: StateFlow<Map<Int, Int>> = _favoriteCounts.asStateFlow()

    /**
     * Ids of qwests with a save or favorite request running; mutate ignores further toggles for
     * such an id until its request ends.
     */
    private val _busyQwestIds = MutableStateFlow<Set<Int>>(emptySet())
    val busyQwestIds: StateFlow<Set<Int>> = _busyQwestIds.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun refresh() {
        // A refresh requested while the loading flag is set is dropped rather than queued.
        if (_isLoading.value) return
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                // Both calls finish before any flow is written, so if either throws, the previous
                // ids and saved list stay as they were.
                val index = repository.getQwestEngagementIndex()
                val myList = repository.getMyList()
                _savedQwestIds.value = index.savedQwestIds.toSet()
                _favoritedQwestIds.value = index.favoritedQwestIds.toSet()
                _savedQwests.value = myList.qwests
                // Counts from My List are merged into the map, so counts for qwests outside the
                // list are kept.
                synchronizeQwests(myList.qwests)
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = e.message ?: "Unable to load My List and favorites."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun synchronizeQwests(qwests: List<Qwest>) {
        // An empty list leaves the count map as it is.
        if (qwests.isEmpty()) return
        val updated = _favoriteCounts.value.toMutableMap()
        // If an id appears twice, the later entry's count wins.
        qwests.forEach { qwest -> updated[qwest.id] = qwest.favoriteCount }
        _favoriteCounts.value = updated
    }

    fun toggleSaved(qwest: Qwest) {
        mutate(qwest) {
            // The direction comes from the local set when the request runs, but the final saved
            // state is whatever the returned state reports.
            if (_savedQwestIds.value.contains(qwest.id)) {
                repository.unsaveQwest(qwest.id)
            } else {
                repository.saveQwest(qwest.id)
            }
        }
    }

    fun toggleFavorite(qwest: Qwest) {
        mutate(qwest) {
            if (_favoritedQwestIds.value.contains(qwest.id)) {
                repository.unfavoriteQwest(qwest.id)
            } else {
                repository.favoriteQwest(qwest.id)
            }
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    fun clearSession() {
        _savedQwests.value = emptyList()
        _savedQwestIds.value = emptySet()
        _favoritedQwestIds.value = emptySet()
        _favoriteCounts.value = emptyMap()
        _busyQwestIds.value = emptySet()
        _isLoading.value = false
        _errorMessage.value = null
    }

    /**
     * Failures only set the error message; the saved and favorited data are left as before, and
     * the finally block always frees the id.
     */
    private fun mutate(qwest: Qwest, request: suspend () -> QwestEngagementState) {
        if (_busyQwestIds.value.contains(qwest.id)) return
        viewModelScope.launch {
            _busyQwestIds.value = _busyQwestIds.value + qwest.id
            _errorMessage.value = null
            try {
                applyState(qwest, request())
            } catch (e: Exception) {
                e.printStackTrace()
                _errorMessage.value = e.message ?: "Unable to update this Qwest."
            } finally {
                _busyQwestIds.value = _busyQwestIds.value - qwest.id
            }
        }
    }

    /**
     * The returned state decides membership in both sets; for example, a state with favoriteCount
     * 7 writes 7 for that id, whatever was cached.
     */
    private fun applyState(qwest: Qwest, state: QwestEngagementState) {
        _savedQwestIds.value = if (state.isSavedByCurrentUser) {
            _savedQwestIds.value + state.qwestId
        } else {
            _savedQwestIds.value - state.qwestId
        }

        _favoritedQwestIds.value = if (state.isFavoritedByCurrentUser) {
            _favoritedQwestIds.value + state.qwestId
        } else {
            _favoritedQwestIds.value - state.qwestId
        }

        _favoriteCounts.value = _favoriteCounts.value + (state.qwestId to state.favoriteCount)

        if (state.isSavedByCurrentUser) {
            // An existing savedAt is kept, so favoriting an already saved qwest does not move it
            // to the top of the list.
            val updatedQwest = qwest.copy(
                favoriteCount = state.favoriteCount,
                isSavedByCurrentUser = true,
                isFavoritedByCurrentUser = state.isFavoritedByCurrentUser,
                savedAt = qwest.savedAt ?: Instant.now().toString()
            )
            // The old entry is dropped first so a qwest appears in the list once. The list is then
            // re-sorted newest savedAt first (a qwest saved just now takes the current time), and
            // entries without savedAt sort last.
            val withoutExisting = _savedQwests.value.filterNot { it.id == qwest.id }
            _savedQwests.value = (withoutExisting + updatedQwest)
                .sortedByDescending { it.savedAt ?: "" }
        } else {
            // A state reporting the qwest as not saved removes it from the list, even if it is
            // still favorited.
            _savedQwests.value = _savedQwests.value.filterNot { it.id == qwest.id }
        }
    }
}
