/*
 * Holds the state of a review screen for June proposals and drives it through
 * RetrofitClient.qwestApi: a paged queue, one proposal's detail, the Auto Publish setting, and
 * publish and decision writes. Each call launches a coroutine in viewModelScope and reports its
 * outcome through the read-only StateFlows, with failures turned into text by errorText. Loads
 * bump generation, other calls capture it, and a result is written only if generation still
 * matches. Writes share the submitting flag, and a successful publish or decision refetches the
 * detail.
 */
package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.JuneDecisionRequest
import com.caldazo.app.models.JuneDetailResponse
import com.caldazo.app.models.JunePublicationSettings
import com.caldazo.app.models.JuneQueueResponse
import com.caldazo.app.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class JuneQwestViewModel : ViewModel() {
    private val _queue = MutableStateFlow<JuneQueueResponse?>(null)
    val queue: StateFlow<JuneQueueResponse?> = _queue.asStateFlow()
    private val _detail = MutableStateFlow<JuneDetailResponse?>(null)
    val detail: StateFlow<JuneDetailResponse?> = _detail.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()
    /**
     * setAutoPublish, publishJune and submitDecision each return at once while this is true.
     */
    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()
    private val _autoPublish = MutableStateFlow(false)
    val autoPublish: StateFlow<Boolean> = _autoPublish.asStateFlow()
    // Bumped by loadQueue, loadDetail and clearSession so results of superseded requests are ignored
    private var generation = 0
    /**
     * Stored by loadQueue so that backToQueue, and a loadQueue call without a status, reuse the
     * last filter and page.
     */
    private var currentStatus: String? = null
    private var currentPage = 1

    /**
     * Bumping generation makes every in-flight request drop its result, and a load its finally
     * block too. That is why the loading flag is reset here, and submitting so a new session can
     * write at once.
     */
    fun clearSession() {
        generation++
        _queue.value = null
        _detail.value = null
        _error.value = null
        _message.value = null
        _loading.value = false
        _submitting.value = false
        _autoPublish.value = false
        currentStatus = null
        currentPage = 1
    }

    /**
     * A 500 becomes "Server error (500).", and a non-HTTP exception gives its own message, or the
     * contact fallback when that is null.
     */
    private fun errorText(e: Exception): String = if (e is HttpException) when (e.code()) {
        401, 403 -> "System administrator permission required."
        404 -> "June proposal not found."
        409 -> "The proposal changed or is not eligible. Refresh and review it again."
        422 -> "June validation rejected this conversion. Review it on the web portal."
        else -> "Server error (${e.code()})."
    } else e.message ?: "Unable to contact the server."
    /**
     * Captures generation without bumping it and leaves loading alone, so a load or clearSession
     * started while this runs discards the fetched setting.
     */
    fun loadPublicationSettings() {
        val owner = generation
        viewModelScope.launch {
            try { val p = RetrofitClient.qwestApi.getJunePublicationSettings(); if (owner == generation) _autoPublish.value = p.autoPublish }
            catch (e: Exception) { if (owner == generation) _error.value = errorText(e) }
        }
    }
    fun setAutoPublish(enabled: Boolean) {
        if (_submitting.value) return
        val owner = generation
        _submitting.value = true
        viewModelScope.launch {
            // The switch takes the value the server returns, not enabled, and the message is
            // worded from that same value.
            try { val p = RetrofitClient.qwestApi.updateJunePublicationSettings(JunePublicationSettings(enabled)); if (owner == generation) { _autoPublish.value = p.autoPublish; _message.value = "June Auto Publish ${if (p.autoPublish) "enabled" else "disabled"}" } }
            catch (e: Exception) { if (owner == generation) _error.value = errorText(e) }
            finally { _submitting.value = false }
        }
    }
    fun publishJune(id: Int) {
        if (_submitting.value) return
        val owner = generation
        _submitting.value = true
        _error.value = null
        viewModelScope.launch {
            // A write keeps the current generation instead of bumping it, so opening another
            // screen discards its result. After return@launch, finally still runs and clears the
            // submitting flag, since the write is over.
            try { val r = RetrofitClient.qwestApi.publishJuneQwest(id); if (owner != generation) return@launch; _message.value = r.message
                // Refetches so the detail shows the published state; if this fails, detail is
                // cleared while the publish message stays.
                try { val d = RetrofitClient.qwestApi.getMobileJuneDetail(id); if (owner == generation) _detail.value = d }
                catch (e: Exception) { if (owner == generation) { _detail.value = null; _error.value = "Published; please reopen the proposal to refresh." } }
            } catch (e: Exception) { if (owner == generation) _error.value = errorText(e) } finally { _submitting.value = false }
        }
    }
    /**
     * Default arguments are evaluated per call, so after loadQueue(1, "open"), loadQueue(2)
     * fetches page 2 of "open"; passing status = null removes the filter.
     */
    fun loadQueue(page: Int = 1, status: String? = currentStatus) {
        val owner = ++generation
        currentStatus = status; currentPage = page; _detail.value = null; _error.value = null; _message.value = null
        _loading.value = true
        viewModelScope.launch {
            // Only the latest load resets loading, since a newer load still owns the flag.
            try { val response = RetrofitClient.qwestApi.getMobileJuneQueue(page = page, status = status); if (owner == generation) _queue.value = response } catch (e: Exception) { if (owner == generation) _error.value = errorText(e) } finally { if (owner == generation) _loading.value = false }
        }
    }
    /**
     * Same pattern as loadQueue, but currentStatus and currentPage are left alone so backToQueue
     * returns to the same page.
     */
    fun loadDetail(id: Int) { val owner = ++generation; _detail.value = null; _error.value = null; _message.value = null; _loading.value = true; viewModelScope.launch { try { val r = RetrofitClient.qwestApi.getMobileJuneDetail(id); if (owner == generation) _detail.value = r } catch (e: Exception) { if (owner == generation) _error.value = errorText(e) } finally { if (owner == generation) _loading.value = false } } }
    fun backToQueue() = loadQueue(currentPage, currentStatus)
    fun submitDecision(id: Int, action: String, notes: String) {
        // Invalid notes return silently with no error. The trimmed text must be non-empty, but the
        // 2000 limit is checked on the untrimmed text, so 1999 letters plus two spaces are
        // refused.
        if (_submitting.value || notes.trim().isEmpty() || notes.length > 2000) return
        val owner = generation
        _submitting.value = true
        _error.value = null
        _message.value = null
        viewModelScope.launch {
            // A stale reply is dropped here, which also skips the refresh below.
            try { val r = RetrofitClient.qwestApi.postMobileJuneDecision(id, JuneDecisionRequest(action, notes.trim())); if (owner != generation) return@launch; _message.value = r.message
                // A failed refetch clears detail, so the screen no longer shows the state from
                // before the decision.
                try { val d = RetrofitClient.qwestApi.getMobileJuneDetail(id); if (owner == generation) _detail.value = d }
                catch (e: Exception) { if (owner == generation) { _detail.value = null; _error.value = "Decision saved, but the proposal could not be refreshed. Return to the queue and reopen it." } }
            } catch (e: Exception) { if (owner == generation) _error.value = errorText(e) } finally { _submitting.value = false }
        }
    }
}
