package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.NewQwestRequest
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.UpdateQwestRequest
import com.caldazo.app.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class QwestBuilderViewModel : ViewModel() {
    private val _qwests = MutableStateFlow<List<Qwest>>(emptyList())
    private val _selectedQwest = MutableStateFlow<Qwest?>(null)

    /**
     * One flag serves all three operations, so it turns false when any of them finishes.
     */
    private val _isLoading = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)

    fun updateDraft(
        qwestId: Int,
        title: String,
        description: String,
        city: String,
        stateProvince: String,
        country: String,
        difficulty: String,
        estimatedMinutes: Int,
        travelMode: String,
        requiredMidpoints: Int?,
        allowBtdt: Boolean,
        badgeId: Int?,
        onSuccess: (Qwest) -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            // Clears the previous error so a stale message is not shown during the retry.
            _errorMessage.value = null

            try {
                val updated = RetrofitClient.qwestApi.updateBuilderQwest(
                    qwestId,
                    UpdateQwestRequest(
                        title = title,
                        description = description,
                        city = city,
                        state_province = stateProvince,
                        country = country,
                        difficulty = difficulty,
                        estimated_duration = estimatedMinutes,
                        travel_mode = travelMode,
                        required_midpoints = requiredMidpoints,
                        allow_btdt = allowBtdt,
                        badge_id = badgeId,
                    )
                )

                // Swaps the saved Qwest in place by id and keeps list order. If the id is not in
                // the list, the list stays unchanged and nothing is added.
                _qwests.value = _qwests.value.map { qwest ->
                    if (qwest.id == updated.id) updated else qwest
                }

                _selectedQwest.value = updated
                // Runs only after the list and selection are updated, and never on failure.
                onSuccess(updated)
            } catch (e: retrofit2.HttpException) {
                _errorMessage.value = e.readHttpError(
                    fallbackMessage = "Unable to save Qwest changes. Your entries were kept."
                )
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to save Qwest changes. Your entries were kept."
            } finally {
                _isLoading.value = false
            }
        }
    }

    // Builds a message from the error body's "details" list, or its "error"/"message" field.
    private fun retrofit2.HttpException.readHttpError(
        fallbackMessage: String
    ): String {
        // The error body can be read only once, so it is read here into a string and parsed from
        // that.
        val body = response()?.errorBody()?.string()

        if (body.isNullOrBlank()) {
            return fallbackMessage
        }

        return try {
            val json = org.json.JSONObject(body)
            val details = json.optJSONArray("details")

            // Each non-blank detail becomes its own line, e.g. ["Title required","City required"]
            // gives "Title required\nCity required". If every entry is blank, the fallback is
            // used.
            if (details != null && details.length() > 0) {
                buildString {
                    for (i in 0 until details.length()) {
                        if (i > 0) append("\n")
                        append(details.optString(i))
                    }
                }.ifBlank { fallbackMessage }
            } else {
                // "error" wins over "message". A blank result falls back to the default text.
                json.optString(
                    "error",
                    json.optString("message", fallbackMessage)
                ).ifBlank { fallbackMessage }
            }
        } catch (_: Exception) {
            // A body that is not a JSON object also yields the fallback.
            fallbackMessage
        }
    }

    fun loadQwests() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                _qwests.value = RetrofitClient.qwestApi.getBuilderQwests()
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to load your Qwest drafts."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun createDraft(
        title: String,
        description: String,
        city: String,
        stateProvince: String,
        country: String,
        difficulty: String,
        estimatedMinutes: Int,
        routeType: String,
        travelMode: String,
        requiredMidpoints: Int?,
        allowBtdt: Boolean,
        badgeId: Int?,
        onSuccess: (Qwest) -> Unit = {}
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                val created = RetrofitClient.qwestApi.createBuilderQwest(
                    NewQwestRequest(
                        title = title,
                        description = description,
                        city = city,
                        state_province = stateProvince,
                        country = country,
                        difficulty = difficulty,
                        estimated_duration = estimatedMinutes,
                        routeType,
                        travel_mode = travelMode,
                        required_midpoints = requiredMidpoints,
                        allow_btdt = allowBtdt,
                        badge_id = badgeId,
                    )
                )

                // Drops any entry with the same id before appending, so the list never holds the
                // id twice. The new draft always ends up last.
                _qwests.value = _qwests.value
                    .filterNot { qwest -> qwest.id == created.id } + created

                onSuccess(created)
            } catch (e: retrofit2.HttpException) {
                _errorMessage.value = e.readHttpError(
                    fallbackMessage = "Unable to create Qwest. Your entries were kept."
                )
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to create Qwest. Your entries were kept."
            } finally {
                _isLoading.value = false
            }
        }
    }
}
