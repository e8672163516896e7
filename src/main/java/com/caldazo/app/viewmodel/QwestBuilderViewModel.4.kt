package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.AddBetaTesterRequest
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestBetaTester
import com.caldazo.app.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class QwestBuilderViewModel : ViewModel() {

    private val _archivedQwests = MutableStateFlow<List<Qwest>>(emptyList())

    private val _betaTesters = MutableStateFlow<List<QwestBetaTester>>(emptyList())

    private val _isLoading = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)

    fun addBetaTester(qwestId: Int, username: String, onSuccess: () -> Unit) {
        val cleanedUsername = username.trim()

        // A blank name is rejected before any request, and the loading state is left untouched.
        if (cleanedUsername.isBlank()) {
            _errorMessage.value = "Enter a tester username."
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                // If the list already holds this userId, distinctBy keeps the earlier entry and
                // drops the new one.
                val tester = RetrofitClient.qwestApi
                    .addBuilderQwestBetaTester(
                        qwestId,
                        AddBetaTesterRequest(
                            cleanedUsername
                        )
                    )

                // Keep one entry per user, then order the list.
                _betaTesters.value =
                    (_betaTesters.value + tester)
                        .distinctBy { it.userId }
                        .sortedBy { it.userId }

                // Runs only after the list is updated. It is never called on failure.
                onSuccess()
            } catch (error: HttpException) {
                // HttpException is caught before the general Exception branch. Reversing the order
                // would send HTTP failures to the generic message and skip readHttpError.
                _errorMessage.value = readHttpError(
                    error,
                    "Unable to add this Beta tester."
                )
            } catch (error: Exception) {
                _errorMessage.value =
                    error.message ?: "Unable to add this Beta tester."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun removeBetaTester(
        qwestId: Int,
        testerUserId: Int
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                val response = RetrofitClient.qwestApi
                    .removeBuilderQwestBetaTester(
                        qwestId,
                        testerUserId
                    )

                // This call returns a Response, so a non-2xx status does not throw HttpException.
                // The IllegalStateException thrown here falls to the general branch, which shows
                // its message.
                if (!response.isSuccessful) {
                    throw IllegalStateException(
                        "Unable to remove Beta tester. Server returned ${response.code()}."
                    )
                }

                // The local list changes only after the server confirms removal, so a failure
                // leaves it unchanged.
                _betaTesters.value =
                    _betaTesters.value.filterNot {
                        it.userId == testerUserId
                    }
            } catch (error: HttpException) {
                _errorMessage.value = readHttpError(
                    error,
                    "Unable to remove this Beta tester."
                )
            } catch (error: Exception) {
                _errorMessage.value =
                    error.message ?: "Unable to remove this Beta tester."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadArchivedQwests() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                // On failure, the previous archived list stays in place.
                _archivedQwests.value = RetrofitClient.qwestApi.getArchivedBuilderQwests()
            } catch (error: Exception) {
                _errorMessage.value = error.message ?: "Unable to load archived Qwests."
            } finally {
                _isLoading.value = false
            }
        }
    }

}
