package com.caldazo.app.screens

import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import com.caldazo.app.network.QwestDraftStore

/**
 * Clears the draft for a midpoint of the given point type.
 */
suspend fun clearMidpointDraft(
    workingQwest: Qwest,
    savedPointType: String,
    existingMidpoint: QwestStop?
) {
    // Pass the type the draft was keyed by; another type targets a different draft.
    QwestDraftStore.clearRoutePointDraft(workingQwest.id, savedPointType, existingMidpoint?.id)
}
