/*
 * Clears a route-point draft for the qwest under the caller's point type, keyed by the id being
 * edited.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.MutableState

import com.caldazo.app.models.Qwest
import com.caldazo.app.network.QwestDraftStore

private suspend fun clearMidpointDraft(
    workingQwest: Qwest,
    midpointEditorPointType: String,
    midpointBeingEditedIdDelegate: MutableState<Int?>
) {
    // The id is read from the shared state at call time, so a null there clears with no point id.
    QwestDraftStore.clearRoutePointDraft(
        qwestId = workingQwest.id,
        pointType = midpointEditorPointType,
        pointId = midpointBeingEditedIdDelegate.value
    )
}
