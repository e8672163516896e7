package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.BadgeDefinition
import com.caldazo.app.models.BetaTesterStats
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestBetaTester
import com.caldazo.app.models.SavedLocation
import com.caldazo.app.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

// Holds the state flows for Qwests, beta testers, badges and saved locations,
// and the loaders that fill them.
class QwestBuilderViewModel : ViewModel() {
    private val _qwests = MutableStateFlow<List<Qwest>>(emptyList())
    val qwests: StateFlow<List<Qwest>> = _qwests.asStateFlow()

    private val _archivedQwests = MutableStateFlow<List<Qwest>>(emptyList())
    val archivedQwests: StateFlow<List<Qwest>> = _archivedQwests.asStateFlow()

    private val _betaTestQwests = MutableStateFlow<List<Qwest>>(emptyList())
    val betaTestQwests: StateFlow<List<Qwest>> = _betaTestQwests.asStateFlow()

    private val _betaTesters = MutableStateFlow<List<QwestBetaTester>>(emptyList())
    val betaTesters: StateFlow<List<QwestBetaTester>> = _betaTesters.asStateFlow()

    private val _betaTesterStats = MutableStateFlow(BetaTesterStats())
    val betaTesterStats: StateFlow<BetaTesterStats> = _betaTesterStats.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _submitErrorMessage = MutableStateFlow<String?>(null)
    val submitErrorMessage: StateFlow<String?> = _submitErrorMessage.asStateFlow()

    private val _selectedQwest = MutableStateFlow<Qwest?>(null)
    val selectedQwest: StateFlow<Qwest?> = _selectedQwest.asStateFlow()

    private val _badgeCatalog = MutableStateFlow<List<BadgeDefinition>>(emptyList())
    val badgeCatalog: StateFlow<List<BadgeDefinition>> = _badgeCatalog.asStateFlow()

    private val _badgeCatalogError = MutableStateFlow<String?>(null)
    val badgeCatalogError: StateFlow<String?> = _badgeCatalogError.asStateFlow()

    private val _savedLocations = MutableStateFlow<List<SavedLocation>>(emptyList())
    val savedLocations: StateFlow<List<SavedLocation>> = _savedLocations.asStateFlow()

    private val _savedLocationsLoading = MutableStateFlow(false)
    val savedLocationsLoading: StateFlow<Boolean> = _savedLocationsLoading.asStateFlow()

    private val _savedLocationsError = MutableStateFlow<String?>(null)
    val savedLocationsError: StateFlow<String?> = _savedLocationsError.asStateFlow()

    /**
     * Resets every list, selection and error to its initial value, and saved-locations loading to
     * false.
     */
    fun clearSession() {
        _qwests.value = emptyList()
        _archivedQwests.value = emptyList()
        _betaTestQwests.value = emptyList()
        _betaTesters.value = emptyList()
        _betaTesterStats.value = BetaTesterStats()
        _selectedQwest.value = null
        _errorMessage.value = null
        _submitErrorMessage.value = null
        _badgeCatalog.value = emptyList()
        _badgeCatalogError.value = null
        _savedLocations.value = emptyList()
        _savedLocationsLoading.value = false
        _savedLocationsError.value = null
    }

    fun loadSavedLocations() {
        viewModelScope.launch {
            _savedLocationsLoading.value = true
            // The old error is cleared before each attempt, so a retry that succeeds does not keep
            // showing it.
            _savedLocationsError.value = null

            try {
                val response = RetrofitClient.qwestApi.getSavedLocations()
                // Sorted ascending by createdAt, so the oldest saved location comes first.
                _savedLocations.value = response.sortedBy(SavedLocation::createdAt)
            } catch (exception: HttpException) {
                _savedLocationsError.value = readHttpError(exception, "Unable to load saved locations.")
            } catch (exception: Exception) {
                _savedLocationsError.value = exception.message ?: "Unable to load saved locations."
            } finally {
                // Runs on success and failure alike, so the loading flag never stays true after a
                // request ends.
                _savedLocationsLoading.value = false
            }
        }
    }

    fun loadBadgeCatalog() {
        viewModelScope.launch {
            _badgeCatalogError.value = null

            try {
                val response = RetrofitClient.qwestApi.getBadgeCatalog()
                // Inactive badges are dropped. The rest are ordered by sortOrder, with name
                // breaking ties: sortOrder 1 "B", 1 "A", 0 "C" gives C, A, B.
                _badgeCatalog.value = response.badges
                    .filter { it.active }
                    .sortedWith(compareBy<BadgeDefinition> { it.sortOrder }.thenBy { it.name })
            } catch (exception: Exception) {
                // On failure the catalog keeps its previous value. Only the error flow changes.
                _badgeCatalogError.value = exception.message ?: "Unable to load Qwest badges."
            }
        }
    }

    fun loadBetaTestQwests() {
        viewModelScope.launch {
            // Uses the shared isLoading and errorMessage flows rather than ones of its own.
            _isLoading.value = true
            _errorMessage.value = null

            try {
                // On failure the previous beta-test list stays in place.
                _betaTestQwests.value = RetrofitClient.qwestApi.getBetaTestQwests()
            } catch (exception: HttpException) {
                _errorMessage.value = readHttpError(exception, "Unable to load Beta Test Qwests.")
            } catch (exception: Exception) {
                _errorMessage.value = exception.message ?: "Unable to load Beta Test Qwests."
            } finally {
                _isLoading.value = false
            }
        }
    }

}
