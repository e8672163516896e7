/*
 * Keeps the state for building and beta testing Qwests as read-only StateFlows backed by private
 * MutableStateFlows, and changes it only from coroutines in viewModelScope that call
 * RetrofitClient.qwestApi. Most actions follow one pattern: raise isLoading, clear errorMessage
 * and call the API. On success they replace the affected Qwest by id in qwests and selectedQwest,
 * or fetch the Qwest again, and a finally block lowers isLoading. HTTP failures are often turned
 * into text by readHttpError, which reads the server's JSON error body, while other failures show
 * the exception message or a fixed fallback. Saved locations, badges and submit report into their
 * own flows instead of the shared loading and error pair.
 */
package com.caldazo.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.caldazo.app.models.AddBetaTesterRequest
import com.caldazo.app.models.BadgeDefinition
import com.caldazo.app.models.BetaInvitation
import com.caldazo.app.models.BetaTesterStats
import com.caldazo.app.models.BranchingRuleRequest
import com.caldazo.app.models.CreateRoutePointRequest
import com.caldazo.app.models.MoveRoutePointRequest
import com.caldazo.app.models.NewQwestRequest
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestBetaTester
import com.caldazo.app.models.RedeemBetaInvitationRequest
import com.caldazo.app.models.SavedLocation
import com.caldazo.app.models.UpdateQwestRequest
import com.caldazo.app.models.UpdateRoutePointRequest
import com.caldazo.app.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

// Holds the state flows for Qwests, beta testers, badges and saved locations,
// and the loaders that fill them.
class QwestBuilderViewModel : ViewModel() {
    /**
     * Holds the Qwests the builder has loaded. Actions that change one Qwest swap out the entry
     * with the same id instead of loading the whole list again.
     */
    private val _qwests = MutableStateFlow<List<Qwest>>(emptyList())
    val qwests: StateFlow<List<Qwest>> = _qwests.asStateFlow()

    /**
     * Only loadArchivedQwests fills this list, and restoreQwest removes one entry by id;
     * archiveQwest does not add to it.
     */
    private val _archivedQwests = MutableStateFlow<List<Qwest>>(emptyList())
    val archivedQwests: StateFlow<List<Qwest>> = _archivedQwests.asStateFlow()

    /**
     * loadBetaTestQwests replaces this list, and leaveBetaTest removes one entry by id once the
     * server accepts.
     */
    private val _betaTestQwests = MutableStateFlow<List<Qwest>>(emptyList())
    val betaTestQwests: StateFlow<List<Qwest>> = _betaTestQwests.asStateFlow()

    /**
     * Holds the testers of the Qwest last passed to loadBetaTesters; addBetaTester and
     * removeBetaTester edit this list in place instead of reloading it.
     */
    private val _betaTesters = MutableStateFlow<List<QwestBetaTester>>(emptyList())
    val betaTesters: StateFlow<List<QwestBetaTester>> = _betaTesters.asStateFlow()

    /**
     * Starts as a default BetaTesterStats and changes only when loadBetaTesterStats succeeds.
     */
    private val _betaTesterStats = MutableStateFlow(BetaTesterStats())
    val betaTesterStats: StateFlow<BetaTesterStats> = _betaTesterStats.asStateFlow()

    /**
     * Most actions share this one flag, so when two run at once the first to finish lowers it
     * while the other is still running. cloneRoutePoint, updateRoutePoint and createRoutePoint
     * read it to refuse a new call.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Shared error text; most actions clear it when they start, so it shows only the latest
     * failure.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Only submitQwest writes a message here, so a failed submit is shown apart from other errors.
     */
    private val _submitErrorMessage = MutableStateFlow<String?>(null)
    val submitErrorMessage: StateFlow<String?> = _submitErrorMessage.asStateFlow()

    /**
     * Holds the Qwest open for editing; route point and branching actions fetch it again from the
     * server after each change.
     */
    private val _selectedQwest = MutableStateFlow<Qwest?>(null)
    val selectedQwest: StateFlow<Qwest?> = _selectedQwest.asStateFlow()

    /**
     * loadBadgeCatalog keeps only active badges here, ordered by sortOrder and then by name.
     */
    private val _badgeCatalog = MutableStateFlow<List<BadgeDefinition>>(emptyList())
    val badgeCatalog: StateFlow<List<BadgeDefinition>> = _badgeCatalog.asStateFlow()

    /**
     * Kept apart from errorMessage, so a badge failure neither hides nor replaces the main error.
     */
    private val _badgeCatalogError = MutableStateFlow<String?>(null)
    val badgeCatalogError: StateFlow<String?> = _badgeCatalogError.asStateFlow()

    /**
     * Saved locations have their own loading and error flags, so loading them never touches
     * isLoading or errorMessage.
     */
    private val _savedLocations = MutableStateFlow<List<SavedLocation>>(emptyList())
    val savedLocations: StateFlow<List<SavedLocation>> = _savedLocations.asStateFlow()

    private val _savedLocationsLoading = MutableStateFlow(false)
    val savedLocationsLoading: StateFlow<Boolean> = _savedLocationsLoading.asStateFlow()

    private val _savedLocationsError = MutableStateFlow<String?>(null)
    val savedLocationsError: StateFlow<String?> = _savedLocationsError.asStateFlow()

    /**
     * Resets every flow to its start value except isLoading, so an action still in flight lowers
     * that flag in its own finally block. Running coroutines are not cancelled here, and they
     * write their results when they finish.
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

    /**
     * Raises savedLocationsLoading and clears savedLocationsError before the call; the finally
     * block lowers the flag after both success and failure.
     */
    fun loadSavedLocations() {
        viewModelScope.launch {
            _savedLocationsLoading.value = true
            _savedLocationsError.value = null

            try {
                val response = RetrofitClient.qwestApi.getSavedLocations()
                // Sorted by name, case-insensitively.
                _savedLocations.value = response.sortedWith(SavedLocationNameComparator())
            } catch (exception: HttpException) {
                // HttpException is caught first so that the server's JSON message is shown; the
                // general catch below gets only the other failures.
                _savedLocationsError.value = readHttpError(exception, "Unable to load saved locations.")
            } catch (exception: Exception) {
                _savedLocationsError.value = exception.message ?: "Unable to load saved locations."
            } finally {
                _savedLocationsLoading.value = false
            }
        }
    }

    /**
     * Clears badgeCatalogError but leaves isLoading alone. Inactive badges are dropped and the
     * rest are ordered by sortOrder, with ties ordered by name: (2, Alpha), (1, Zeta), (1, Beta)
     * become Beta, Zeta, Alpha.
     */
    fun loadBadgeCatalog() {
        viewModelScope.launch {
            _badgeCatalogError.value = null

            try {
                val response = RetrofitClient.qwestApi.getBadgeCatalog()
                _badgeCatalog.value = response.badges
                    .filter { it.active }
                    .sortedWith(compareBy<BadgeDefinition> { it.sortOrder }.thenBy { it.name })
            } catch (exception: Exception) {
                // Every failure here shows the exception message, HTTP failures included; the
                // server's error body is not read.
                _badgeCatalogError.value = exception.message ?: "Unable to load Qwest badges."
            }
        }
    }

    /**
     * Replaces betaTestQwests with the server's list; on failure the previous list is kept.
     */
    fun loadBetaTestQwests() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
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

    /**
     * This leaves loading and error state untouched.
     */
    fun loadBetaTesterStats() {
        viewModelScope.launch {
            try {
                _betaTesterStats.value = RetrofitClient.qwestApi.getBetaTesterStats()
            } catch (error: Exception) {
                // Failures are ignored; the stats stay unchanged and no error is shown.
            }
        }
    }

    /**
     * The invitation goes only to onSuccess; no flow stores it, so the caller must keep it.
     */
    fun createBetaInvitation(qwestId: Int, onSuccess: (BetaInvitation) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val invitation = RetrofitClient.qwestApi.createBuilderBetaInvitation(qwestId)
                onSuccess(invitation)
            } catch (error: HttpException) {
                _errorMessage.value = readHttpError(error, "Unable to create a Beta invitation.")
            } catch (error: Exception) {
                _errorMessage.value = error.message ?: "Unable to create a Beta invitation."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun revokeBetaInvitations(qwestId: Int, onSuccess: () -> Unit = {}) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val response = RetrofitClient.qwestApi.revokeBuilderBetaInvitations(qwestId)
                // Any status other than success is turned into an IllegalStateException, and its
                // text, which includes the status code, becomes errorMessage; onSuccess runs only
                // after a success.
                if (!response.isSuccessful()) {
                    throw IllegalStateException("Unable to revoke invitation links. Server returned " + response.code() + ".")
                }
                onSuccess()
            } catch (error: HttpException) {
                _errorMessage.value = readHttpError(error, "Unable to revoke Beta invitation links.")
            } catch (error: Exception) {
                _errorMessage.value = error.message ?: "Unable to revoke Beta invitation links."
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Cleans the invitation text into a token and sends it to the server, then reports the joined
     * Qwest through onSuccess or the failure text through onError.
     */
    fun redeemBetaInvitation(
        invitationText: String,
        onSuccess: (Qwest) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // The token is the last path segment of the link, without any query string.
        val token = invitationText.trim().substringAfterLast('/').substringBefore('?')
        // Trimmed input such as "/join/abc123?src=mail" yields "abc123", and text without a slash
        // is taken whole. Text ending in '/' gives an empty token, which is refused before any
        // coroutine starts: errorMessage is set, isLoading is untouched and onError is not called.
        if (token.isBlank()) {
            _errorMessage.value = "Enter a Beta invitation link."
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val qwest = RetrofitClient.qwestApi.redeemBetaInvitation(RedeemBetaInvitationRequest(token))
                // loadBetaTestQwests launches its own coroutine, so onSuccess runs before the
                // refreshed list arrives, and that reload raises and lowers isLoading on its own.
                loadBetaTestQwests()
                onSuccess(qwest)
            } catch (error: HttpException) {
                val message = readHttpError(error, "Unable to join this Beta test.")
                _errorMessage.value = message
                // Both failure paths send the same text to errorMessage and to onError.
                onError(message)
            } catch (error: Exception) {
                val message = error.message ?: "Unable to join this Beta test."
                _errorMessage.value = message
                onError(message)
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun leaveBetaTest(qwestId: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val response = RetrofitClient.qwestApi.leaveBetaTest(qwestId)
                // A failure status is turned into an exception so that the catch blocks set the
                // message. Only a success removes the Qwest from betaTestQwests, and the list is
                // not loaded again.
                if (!response.isSuccessful) {
                    throw IllegalStateException("Unable to leave Beta Test. Server returned ${response.code()}.")
                }
                _betaTestQwests.value = _betaTestQwests.value.filterNot { it.id == qwestId }
                onSuccess()
            } catch (e: HttpException) {
                _errorMessage.value = readHttpError(e, "Unable to leave this Beta Test.")
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to leave this Beta Test."
            } finally {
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
                // The moved Qwest replaces the entry with the same id; if qwests has no such
                // entry, the list stays as it was. betaTestQwests is not changed here.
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
     * Clears errorMessage but leaves isLoading alone; on failure, the testers of whichever Qwest
     * was loaded before stay in the list.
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

    fun addBetaTester(qwestId: Int, username: String, onSuccess: () -> Unit) {
        val cleanedUsername = username.trim()

        // A blank username is refused before any request: errorMessage is set, and neither
        // isLoading nor onSuccess is touched.
        if (cleanedUsername.isBlank()) {
            _errorMessage.value = "Enter a tester username."
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                // The tester returned by the server is merged into the loaded list instead of
                // loading the list again. distinctBy keeps the first entry for each userId, so a
                // tester already listed keeps the old entry: [A(userId 4)] plus a returned
                // A(userId 4) stays [A(userId 4)].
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
                        .sortedWith(QwestBetaTesterUsernameComparator())

                onSuccess()
            } catch (error: HttpException) {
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

    /**
     * This method takes no success callback; callers see the result only as a shorter betaTesters
     * list or as an errorMessage.
     */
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

                // A failure status becomes an IllegalStateException that the general catch below
                // takes, so errorMessage carries the status code.
                if (!response.isSuccessful) {
                    throw IllegalStateException(
                        "Unable to remove Beta tester. Server returned ${response.code()}."
                    )
                }

                // Removes every entry with that userId, so no duplicate of the tester can remain.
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

    /**
     * Replaces archivedQwests with the server's list; HTTP failures show the exception message
     * because the error body is not parsed here.
     */
    fun loadArchivedQwests() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                _archivedQwests.value = RetrofitClient.qwestApi.getArchivedBuilderQwests()
            } catch (error: Exception) {
                _errorMessage.value = error.message ?: "Unable to load archived Qwests."
            } finally {
                _isLoading.value = false
            }
        }
    }


    fun cloneRoutePoint(
        qwestId: Int,
        pointId: Int,
        onSuccess: () -> Unit
    ) {
        // Ignores the call while any action holds isLoading, so a repeated tap is dropped while an
        // action is running.
        if (_isLoading.value) return
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val api = RetrofitClient.qwestApi
                // The result of the clone call is not used; the whole Qwest is fetched again so
                // that selectedQwest includes the copy as the server stores it.
                api.cloneBuilderRoutePoint(qwestId, pointId)
                _selectedQwest.value = api.getBuilderQwest(qwestId)
                onSuccess()
            } catch (e: HttpException) {
                _errorMessage.value = readHttpError(e, "Unable to clone this route point.")
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to clone this route point."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun updateBranchingRules(
        qwestId: Int,
        pointId: Int,
        choicePrompt: String?,
        nextStopIds: List<Int>,
        prerequisiteStopIds: List<Int>,
        lockedVisibility: String,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val api = RetrofitClient.qwestApi
                // All rule fields go out in one request, and a null choicePrompt or an empty list
                // is sent exactly as given.
                api.updateBranchingRules(
                    qwestId,
                    pointId,
                    BranchingRuleRequest(choicePrompt, nextStopIds, prerequisiteStopIds, lockedVisibility)
                )
                // Fetches the full Qwest after saving so that selectedQwest shows the new rules;
                // qwests is not updated.
                _selectedQwest.value = api.getBuilderQwest(qwestId)
                onSuccess()
            } catch (e: HttpException) {
                _errorMessage.value = readHttpError(e, "Unable to save story choices.")
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to save story choices."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun updateRoutePoint(
        qwestId: Int,
        pointId: Int,
        pointType: String,
        isRequired: Boolean,
        title: String,
        description: String?,
        story: String?,
        latitude: Double,
        longitude: Double,
        radius: Int,
        points: Int,
        onSuccess: () -> Unit
    ) {
        if (_isLoading.value) return
        // isLoading is raised before launch, so the flag is already set when this function
        // returns, and the check above refuses a second call made right after.
        _isLoading.value = true
        viewModelScope.launch {
            _errorMessage.value = null
            try {
                val api = RetrofitClient.qwestApi
                api.updateBuilderRoutePoint(
                    qwestId,
                    pointId,
                    UpdateRoutePointRequest(
                        pointType = pointType,
                        isRequired = isRequired,
                        title = title,
                        description = description,
                        story = story,
                        latitude = latitude,
                        longitude = longitude,
                        radius = radius,
                        points = points
                    )
                )
                // Refresh the selected Qwest with the saved values.
                _selectedQwest.value = api.getBuilderQwest(qwestId)
                onSuccess()
            } catch (e: Exception) {
                // Every failure here shows the exception message, HTTP failures included; the
                // server's error body is not read.
                _errorMessage.value = e.message ?: "Unable to update the route point."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun submitQwest(
        qwestId: Int,
        onSuccess: (Qwest) -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            // A failed submit goes to submitErrorMessage, not errorMessage, and both are cleared
            // before the call.
            _submitErrorMessage.value = null
            try {
                val submittedQwest = RetrofitClient.qwestApi.submitBuilderQwest(qwestId)
                // The Qwest returned by the server replaces the selection and the list entry with
                // the same id.
                _selectedQwest.value = submittedQwest
                _qwests.value = _qwests.value.map { qwest ->
                    if (qwest.id == submittedQwest.id) submittedQwest else qwest
                }
                _submitErrorMessage.value = null
                onSuccess(submittedQwest)
            } catch (e: HttpException) {
                _submitErrorMessage.value = readHttpError(
                    exception = e,
                    fallbackMessage = "Unable to submit this Qwest."
                )
            } catch (e: Exception) {
                _submitErrorMessage.value = e.message ?: "Unable to submit this Qwest."
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Publish a Qwest and replace it in the loaded list.
     */
    fun publishQwest(
        qwestId: Int,
        onSuccess: (Qwest) -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                // The response wraps the Qwest, so .qwest is read before the selection and the
                // list are updated.
                val publishedQwest = RetrofitClient.qwestApi.publishBuilderQwest(qwestId).qwest
                _selectedQwest.value = publishedQwest
                _qwests.value = _qwests.value.map { qwest ->
                    if (qwest.id == publishedQwest.id) publishedQwest else qwest
                }
                onSuccess(publishedQwest)
            } catch (e: HttpException) {
                // The permission text is only the fallback, used when the error body gives no
                // message; any HTTP status without a readable body shows it.
                _errorMessage.value = readHttpError(
                    exception = e,
                    fallbackMessage = "You do not have permission to publish this Qwest."
                )
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to publish this Qwest."
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Archive a Qwest and remove it from the loaded list.
     */
    fun archiveQwest(
        qwestId: Int,
        onSuccess: (Qwest) -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val archivedQwest = RetrofitClient.qwestApi.archiveBuilderQwest(qwestId)
                // The archived Qwest stays selected but leaves qwests. archivedQwests is not
                // changed here and is refreshed only through loadArchivedQwests.
                _selectedQwest.value = archivedQwest
                _qwests.value = _qwests.value.filter { qwest ->
                    qwest.id != archivedQwest.id
                }
                onSuccess(archivedQwest)
            } catch (e: HttpException) {
                _errorMessage.value = readHttpError(
                    exception = e,
                    fallbackMessage = "Unable to archive this Qwest."
                )
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "Unable to archive this Qwest."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun restoreQwest(qwestId: Int, onSuccess: (Qwest) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val restoredQwest = RetrofitClient.qwestApi.restoreBuilderQwest(qwestId)
                // Moves the Qwest between the lists: it is removed from archivedQwests by id and
                // added to the end of qwests.
                _archivedQwests.value = _archivedQwests.value.filterNot { it.id == restoredQwest.id }
                _qwests.value = _qwests.value + restoredQwest
                _selectedQwest.value = restoredQwest
                onSuccess(restoredQwest)
            } catch (exception: HttpException) {
                _errorMessage.value = readHttpError(exception, "Unable to restore this Qwest.")
            } catch (exception: Exception) {
                _errorMessage.value = exception.message ?: "Unable to restore this Qwest."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun reopenQwest(qwestId: Int, onSuccess: (Qwest) -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                // Replaces the selection and the list entry as submitQwest does, but every failure
                // shows the exception message and the error body is not parsed.
                val reopenedQwest = RetrofitClient.qwestApi.reopenBuilderQwest(qwestId)
                _selectedQwest.value = reopenedQwest
                _qwests.value = _qwests.value.map { if (it.id == reopenedQwest.id) reopenedQwest else it }
                onSuccess(reopenedQwest)
            } catch (exception: Exception) {
                _errorMessage.value = exception.message ?: "Unable to reopen this Qwest for editing."
            } finally {
                _isLoading.value = false
            }
        }
    }


    fun moveRoutePoint(qwestId: Int, pointId: Int, direction: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                RetrofitClient.qwestApi.moveRoutePoint(qwestId, pointId, MoveRoutePointRequest(direction))
                // loadQwest launches a separate coroutine, so onSuccess and the finally block run
                // without waiting for the reload. loadQwest then raises and lowers isLoading
                // itself and replaces both selectedQwest and the list entry.
                loadQwest(qwestId)
                onSuccess()
            } catch (exception: Exception) {
                _errorMessage.value = exception.message ?: "Unable to move route point."
            } finally {
                _isLoading.value = false
            }
        }
    }


    fun deleteQwest(qwestId: Int, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                // deleteBuilderQwest returns a Response instead of throwing on a failure status,
                // so the status is checked here and the error body is parsed inline.
                val response = RetrofitClient.qwestApi.deleteBuilderQwest(qwestId)
                if (response.isSuccessful) {
                    _qwests.value = _qwests.value.filterNot { it.id == qwestId }
                    // The selection is cleared only when it is the deleted Qwest; any other open
                    // Qwest stays selected.
                    if (_selectedQwest.value?.id == qwestId) {
                        _selectedQwest.value = null
                    }
                    onSuccess()
                } else {
                    // Prefer the server's "error" field; fall back when the body is missing or not JSON.
                    val message = response.errorBody()?.string()?.takeIf { it.isNotBlank() }?.let { body ->
                        try {
                            // A body of {"error":"Has players"} shows Has players, while
                            // {"message":"x"} has no error key and shows the fallback; invalid
                            // JSON is caught and also gives the fallback.
                            JSONObject(body).optString("error", "Unable to delete this Qwest.")
                        } catch (parseException: Exception) {
                            "Unable to delete this Qwest."
                        }
                    } ?: "Unable to delete this Qwest."
                    _errorMessage.value = message
                }
            } catch (exception: Exception) {
                // This catch takes network failures and other thrown errors; failure statuses go
                // to the else branch above.
                _errorMessage.value = exception.message ?: "Unable to delete this Qwest."
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Touches neither isLoading nor errorMessage, so it can run in the background without changing
     * the loading or error state.
     */
    fun refreshQwestSilently(qwestId: Int) {
        viewModelScope.launch {
            try {
                val refreshedQwest = RetrofitClient.qwestApi.getBuilderQwest(qwestId)
                _selectedQwest.value = refreshedQwest
                _qwests.value = _qwests.value.map { existingQwest ->
                    if (existingQwest.id == refreshedQwest.id) {
                        refreshedQwest
                    } else {
                        existingQwest
                    }
                }
            } catch (_: Exception) {
                // Silent refresh: failures leave the current state untouched.
            }
        }
    }

    fun loadQwest(qwestId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                // Fetches one Qwest, selects it and swaps it into qwests by id; a Qwest that is
                // not in the list is only selected.
                val qwest = RetrofitClient.qwestApi.getBuilderQwest(qwestId)
                _selectedQwest.value = qwest
                _qwests.value = _qwests.value.map { currentQwest ->
                    if (currentQwest.id == qwest.id) qwest else currentQwest
                }
            } catch (exception: Exception) {
                _errorMessage.value = exception.message ?: "Unable to load this Qwest."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun createRoutePoint(
        qwestId: Int,
        pointType: String,
        isRequired: Boolean,
        title: String,
        description: String?,
        story: String?,
        latitude: Double,
        longitude: Double,
        radius: Int,
        points: Int,
        onSuccess: () -> Unit
    ) {
        if (_isLoading.value) {
            return
        }

        // Uses the same guard as updateRoutePoint: the flag is raised before launch, so the check
        // above refuses a second save until this one finishes.
        _isLoading.value = true
        viewModelScope.launch {
            _errorMessage.value = null

            try {
                RetrofitClient.qwestApi.createBuilderRoutePoint(
                    qwestId = qwestId,
                    request = CreateRoutePointRequest(
                        pointType = pointType,
                        isRequired = isRequired,
                        title = title,
                        description = description,
                        story = story,
                        latitude = latitude,
                        longitude = longitude,
                        radius = radius,
                        points = points
                    )
                )
                // The new point is not read from the create response; the whole Qwest is fetched
                // so that selectedQwest includes it, and qwests is not updated.
                _selectedQwest.value = RetrofitClient.qwestApi.getBuilderQwest(qwestId)
                onSuccess()
            } catch (exception: Exception) {
                _errorMessage.value = exception.message ?: "Unable to save the route point."
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun deleteRoutePoint(
        qwestId: Int,
        pointId: Int,
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                val response = RetrofitClient.qwestApi.deleteBuilderRoutePoint(
                    qwestId = qwestId,
                    pointId = pointId
                )
                // A failure status throws, so the message with its code reaches errorMessage; the
                // Qwest is fetched again only after a success.
                if (!response.isSuccessful) {
                    throw IllegalStateException("Unable to delete route point. Server returned ${response.code()}.")
                }

                _selectedQwest.value = RetrofitClient.qwestApi.getBuilderQwest(qwestId)
                onSuccess()
            } catch (exception: Exception) {
                _errorMessage.value = exception.message ?: "Unable to delete the route point."
            } finally {
                _isLoading.value = false
            }
        }
    }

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
            _errorMessage.value = null

            try {
                val updated = RetrofitClient.qwestApi.updateBuilderQwest(
                    qwestId,
                    UpdateQwestRequest(
                        title = title,
                        description = description,
                        city = city,
                        stateProvince = stateProvince,
                        country = country,
                        difficulty = difficulty,
                        estimatedMinutes = estimatedMinutes,
                        travelMode = travelMode,
                        requiredMidpoints = requiredMidpoints,
                        allowBtdt = allowBtdt,
                        badgeId = badgeId,
                    )
                )

                // The server's saved copy, not the values that were submitted, replaces the list
                // entry and the selection.
                _qwests.value = _qwests.value.map { qwest ->
                    if (qwest.id == updated.id) updated else qwest
                }

                _selectedQwest.value = updated
                onSuccess(updated)
            } catch (e: HttpException) {
                // Calls the extension directly; the private wrapper below does the same thing.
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

    /**
     * The member wrapper and the extension both compile to a JVM method that takes an
     * HttpException and a String, so this one gets its own JVM name to avoid a signature clash.
     */
    @JvmName("readHttpErrorOf")
    private fun readHttpError(exception: HttpException, fallbackMessage: String) =
        exception.readHttpError(fallbackMessage)

    // Builds a message from the error body's "details" list, or its "error"/"message" field.
    private fun HttpException.readHttpError(
        fallbackMessage: String
    ): String {
        // Reads the raw error body as text; a missing response or body gives null, which leads to
        // the fallback.
        val body = response()?.errorBody()?.string()

        if (body.isNullOrBlank()) {
            return fallbackMessage
        }

        return try {
            val json = JSONObject(body)
            // optJSONArray returns null when "details" is missing or is not an array, so such
            // bodies take the error/message branch.
            val details = json.optJSONArray("details")

            // Each detail becomes its own line, e.g. ["Title required","City required"] gives
            // "Title required\nCity required". If the joined text is blank, the fallback is used.
            if (details != null && details.length() > 0) {
                buildString {
                    for (i in 0 until details.length()) {
                        if (i > 0) append("\n")
                        append(details.optString(i))
                    }
                }.ifBlank { fallbackMessage }
            } else {
                // "error" wins over "message": {"error":"E","message":"M"} gives E,
                // {"message":"M"} gives M, {} gives the fallback, and a blank result also falls
                // back.
                json.optString(
                    "error",
                    json.optString("message", fallbackMessage)
                ).ifBlank { fallbackMessage }
            }
        } catch (_: Exception) {
            // A body that is not a JSON object, such as plain text or HTML, ends up here and gives
            // the fallback.
            fallbackMessage
        }
    }

    fun loadQwests() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null

            try {
                // Replaces qwests with the server's list; selectedQwest is not changed.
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
                        stateProvince = stateProvince,
                        country = country,
                        difficulty = difficulty,
                        estimatedMinutes = estimatedMinutes,
                        routeType,
                        travelMode = travelMode,
                        requiredMidpoints = requiredMidpoints,
                        allowBtdt = allowBtdt,
                        badgeId = badgeId,
                    )
                )

                // Any entry with the new id is removed before the created Qwest is appended, so
                // the list holds that Qwest once, at the end.
                _qwests.value = _qwests.value
                    .filterNot { qwest -> qwest.id == created.id } + created

                onSuccess(created)
            } catch (e: HttpException) {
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
