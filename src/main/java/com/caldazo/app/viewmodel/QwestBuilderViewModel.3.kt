package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestBetaTester
import com.caldazo.app.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class QwestBuilderViewModel : ViewModel() {

    private val _qwests = MutableStateFlow<List<Qwest>>(emptyList())
    private val _betaTestQwests = MutableStateFlow<List<Qwest>>(emptyList())
    private val _betaTesters = MutableStateFlow<List<QwestBetaTester>>(emptyList())
    private val _isLoading = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _selectedQwest = MutableStateFlow<Qwest?>(null)

    fun leaveBetaTest(qwestId: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val response = RetrofitClient.qwestApi.leaveBetaTest(qwestId)
                if (!response.isSuccessful) {
                    // The response-returning call does not throw HttpException on a non-2xx
                    // status, so this throw sends the failure to the generic catch with the status
                    // code in its message.
                    throw IllegalStateException("Unable to leave Beta Test. Server returned ${response.code()}.")
                }
                // The entry is removed locally only after the server confirms, so a failed call
                // leaves the list unchanged.
                _betaTestQwests.value = _betaTestQwests.value.filterNot { it.id == qwestId }
                onSuccess()
            } catch (e: HttpException) {
                _errorMessage.value = readHttpError(e, "Unable to leave this Beta Test.")
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to leave this Beta Test."
            } finally {
                // Loading is cleared on success and on any caught failure.
                _isLoading.value = false
            }
        }
    }

    fun moveToBetaTest(qwestId: Int, onSuccess: (Qwest) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val movedQwest = RetrofitClient.qwestApi.moveBuilderQwestToBetaTest(qwestId)
                _selectedQwest.value = movedQwest
                // The moved Qwest replaces only the entry with the same id. If no entry matches,
                // the list is unchanged and nothing is added.
                _qwests.value = _qwests.value.map { qwest ->
                    if (qwest.id == movedQwest.id) movedQwest else qwest
                }
                onSuccess(movedQwest)
            } catch (e: HttpException) {
                _errorMessage.value = readHttpError(e, "Unable to move this Qwest to Beta Test.")
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to move this Qwest to Beta Test."
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * This does not touch the loading flag. On failure, the previously loaded testers are kept.
     */
    fun loadBetaTesters(qwestId: Int) {
        viewModelScope.launch {
            _errorMessage.value = null
            try {
                _betaTesters.value = RetrofitClient.qwestApi.getBuilderQwestBetaTesters(qwestId)
            } catch (e: HttpException) {
                _errorMessage.value = readHttpError(e, "Unable to load Beta testers.")
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to load Beta testers."
            }
        }
    }
}
