/*
 * Fills the Start point form and opens its dialog. A draft stored under the qwest id, the type
 * "start" and the point's id wins. Otherwise an existing Start point supplies its saved values.
 * With neither, the fields get blank text plus radius "150" and points "10". applyStartDraft
 * copies the draft's text fields only, because the start form has no required field.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.MutableState
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import com.caldazo.app.network.QwestDraftStore
import com.caldazo.app.network.RoutePointDraft

suspend fun loadStartPointDraft(
    workingQwest: Qwest,
    startPoint: QwestStop?,
    startTitle: MutableState<String>,
    startDescription: MutableState<String>,
    startStory: MutableState<String>,
    startLatitude: MutableState<String>,
    startLongitude: MutableState<String>,
    startRadius: MutableState<String>,
    startPoints: MutableState<String>,
    showStartDialog: MutableState<Boolean>
) {
    // startPoint?.id is null when no Start point exists yet, so the draft for a new Start point is
    // looked up under a null id.
    val draft = QwestDraftStore.loadRoutePointDraft(workingQwest.id, "start", startPoint?.id)
    if (draft != null) {
        applyStartDraft(
            startTitle,
            startDescription,
            startStory,
            startLatitude,
            startLongitude,
            startRadius,
            startPoints,
            draft
        )
    } else if (startPoint != null) {
        startTitle.value = startPoint.title
        // A null description or story is shown as empty text.
        startDescription.value = startPoint.description ?: ""
        startStory.value = startPoint.story ?: ""
        startLatitude.value = startPoint.latitude.toString()
        startLongitude.value = startPoint.longitude.toString()
        startRadius.value = startPoint.radius.toString()
        startPoints.value = startPoint.points.toString()
    } else {
        // With no draft and no saved Start point, the form starts fresh with the same defaults as
        // a new midpoint.
        startTitle.value = ""
        startDescription.value = ""
        startStory.value = ""
        startLatitude.value = ""
        startLongitude.value = ""
        startRadius.value = "150"
        startPoints.value = "10"
    }
    // This is set after the fields in every branch, so the dialog opens with its values already in
    // place.
    showStartDialog.value = true
}

/**
 * Copies a stored start point draft into the form fields; the start point is always required, so
 * the draft's required flag is not used.
 */
private fun applyStartDraft(
    startTitle: MutableState<String>,
    startDescription: MutableState<String>,
    startStory: MutableState<String>,
    startLatitude: MutableState<String>,
    startLongitude: MutableState<String>,
    startRadius: MutableState<String>,
    startPoints: MutableState<String>,
    draft: RoutePointDraft
) {
    startTitle.value = draft.title
    startDescription.value = draft.description
    startStory.value = draft.story
    startLatitude.value = draft.latitude
    startLongitude.value = draft.longitude
    startRadius.value = draft.radius
    startPoints.value = draft.points
}
