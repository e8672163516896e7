/*
 * Fills the midpoint form for an existing stop and opens its dialog. A draft stored under the
 * qwest id, the stop's pointType and its id wins, and applyMidpointDraft copies it field by field.
 * Without one, the fields take the stop's saved values. The dialog flag is set last, after the
 * fields, in both branches.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.MutableState
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import com.caldazo.app.network.QwestDraftStore
import com.caldazo.app.network.RoutePointDraft

suspend fun loadMidpointDraft(
    workingQwest: Qwest,
    midpoint: QwestStop,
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
    // A draft saved for this midpoint's id takes precedence, so unsaved edits reappear on
    // reopening. Keyed by the point's own pointType rather than a fixed string, so clearing must
    // pass that same type.
    val draft = QwestDraftStore.loadRoutePointDraft(workingQwest.id, midpoint.pointType, midpoint.id)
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
        midpointTitle.value = midpoint.title
        // A null description or story becomes an empty string, because the text fields cannot hold
        // null.
        midpointDescription.value = midpoint.description ?: ""
        midpointStory.value = midpoint.story ?: ""
        // Numeric stop values become text through toString, since every form field holds a String.
        midpointLatitude.value = midpoint.latitude.toString()
        midpointLongitude.value = midpoint.longitude.toString()
        midpointRadius.value = midpoint.radius.toString()
        midpointPoints.value = midpoint.points.toString()
        midpointIsRequired.value = midpoint.isRequired
    }
    showMidpointDialog.value = true

}

/**
 * Copies a stored midpoint draft into the form fields, the required flag included.
 */
fun applyMidpointDraft(
    midpointTitle: MutableState<String>,
    midpointDescription: MutableState<String>,
    midpointStory: MutableState<String>,
    midpointLatitude: MutableState<String>,
    midpointLongitude: MutableState<String>,
    midpointRadius: MutableState<String>,
    midpointPoints: MutableState<String>,
    midpointIsRequired: MutableState<Boolean>,
    draft: RoutePointDraft
) {
    // Draft values are already strings, so they are copied as they are, with no parsing or checks.
    midpointTitle.value = draft.title
    midpointDescription.value = draft.description
    midpointStory.value = draft.story
    midpointLatitude.value = draft.latitude
    midpointLongitude.value = draft.longitude
    midpointRadius.value = draft.radius
    midpointPoints.value = draft.points
    midpointIsRequired.value = draft.isRequired
}
