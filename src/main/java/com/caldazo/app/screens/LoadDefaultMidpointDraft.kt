/*
 * Prepares the midpoint form for a new midpoint and opens its dialog. It looks up a draft stored
 * under the fixed type "midpoint" with no point id, or else resets the fields to blank defaults.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.MutableState
import com.caldazo.app.models.Qwest
import com.caldazo.app.network.QwestDraftStore

suspend fun loadDefaultMidpointDraft(
    workingQwest: Qwest,
    isBranching: Boolean,
    isOpenCollection: Boolean,
    midpointTitle: MutableState<String>,
    midpointDescription: MutableState<String>,
    midpointStory: MutableState<String>,
    midpointLatitude: MutableState<String>,
    midpointLongitude: MutableState<String>,
    midpointRadius: MutableState<String>,
    midpointPoints: MutableState<String>,
    midpointIsRequired: MutableState<Boolean>,
    showMidpointDialog: MutableState<Boolean>
) {
    // A null point id stands for a midpoint not yet saved; loadMidpointDraft passes the stop's own
    // pointType and id instead.
    val draft = QwestDraftStore.loadRoutePointDraft(workingQwest.id, "midpoint", null)
    if (draft != null) {
        applyMidpointDraft(
        midpointTitle,
        midpointDescription,
        midpointStory,
        midpointLatitude,
        midpointLongitude,
        midpointRadius,
        midpointPoints,
        midpointIsRequired,
        draft)
} else {
        midpointTitle.value = ""
        midpointDescription.value = ""
        midpointStory.value = ""
        midpointLatitude.value = ""
        midpointLongitude.value = ""
        // Defaults are text because every form field holds a String; radius "150" and points "10"
        // match the blank Start point form.
        midpointRadius.value = "150"
        midpointPoints.value = "10"
        // A new midpoint starts required only on a plain route: branching=false and
        // isOpenCollection=false gives true, and either flag true gives false.
        midpointIsRequired.value = !isBranching && !isOpenCollection
    }
    showMidpointDialog.value = true

}
