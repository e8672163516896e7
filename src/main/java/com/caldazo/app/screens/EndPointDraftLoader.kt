package com.caldazo.app.screens

import androidx.compose.runtime.MutableState
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import com.caldazo.app.network.QwestDraftStore

/**
 * Fills the end point dialog fields from a saved draft for [endPoint], or from the point's
 * own values (or defaults when there is no end point yet), then opens the dialog.
 */
suspend fun loadEndPointDraft(
    workingQwest: Qwest,
    endPoint: QwestStop?,
    endTitle: MutableState<String>,
    endDescription: MutableState<String>,
    endStory: MutableState<String>,
    endLatitude: MutableState<String>,
    endLongitude: MutableState<String>,
    endRadius: MutableState<String>,
    endPoints: MutableState<String>,
    showEndDialog: MutableState<Boolean>
) {
    // Drafts are keyed by the qwest id, the fixed type "end" and the point id. When there is no
    // end point yet, the id is null.
    val draft = QwestDraftStore.loadRoutePointDraft(workingQwest.id, "end", endPoint?.id)
    if (draft != null) {
        endTitle.value = draft.title
        endDescription.value = draft.description
        endStory.value = draft.story
        endLatitude.value = draft.latitude
        endLongitude.value = draft.longitude
        endRadius.value = draft.radius
        endPoints.value = draft.points
    } else {
        endTitle.value = endPoint?.title ?: ""
        endDescription.value = endPoint?.description ?: ""
        endStory.value = endPoint?.story ?: ""
        endLatitude.value = endPoint?.latitude?.toString() ?: ""
        endLongitude.value = endPoint?.longitude?.toString() ?: ""
        // Radius 150 and points 10 apply only when there is no end point; the other fields start
        // blank.
        endRadius.value = endPoint?.radius?.toString() ?: "150"
        endPoints.value = endPoint?.points?.toString() ?: "10"
    }
    // Opened last, after every field is filled.
    showEndDialog.value = true
}
