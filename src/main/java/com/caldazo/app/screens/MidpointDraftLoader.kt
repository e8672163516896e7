package com.caldazo.app.screens

import androidx.compose.runtime.MutableState
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import com.caldazo.app.network.QwestDraftStore

/**
 * Fills the midpoint dialog fields from a saved draft for [point] (keyed by its pointType and id),
 * or from the point's existing values when no draft exists, then opens the dialog.
 */
suspend fun loadMidpointDraft(
    workingQwest: Qwest,
    point: QwestStop,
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
    // Keyed by the point's own pointType rather than a fixed string, so clearing must pass that
    // same type.
    val draft = QwestDraftStore.loadRoutePointDraft(workingQwest.id, point.pointType, point.id)
    if (draft != null) {
        midpointTitle.value = draft.title; midpointDescription.value = draft.description
        midpointStory.value = draft.story; midpointLatitude.value = draft.latitude
        midpointLongitude.value = draft.longitude; midpointRadius.value = draft.radius
        // Unlike the end point, the draft also restores the required flag.
        midpointPoints.value = draft.points; midpointIsRequired.value = draft.isRequired
    } else {
        // A null description or story shows blank; numeric fields become strings for editing.
        midpointTitle.value = point.title; midpointDescription.value = point.description ?: ""
        midpointStory.value = point.story ?: ""; midpointLatitude.value = point.latitude.toString()
        midpointLongitude.value = point.longitude.toString(); midpointRadius.value = point.radius.toString()
        midpointPoints.value = point.points.toString(); midpointIsRequired.value = point.isRequired
    }
    showMidpointDialog.value = true
}
