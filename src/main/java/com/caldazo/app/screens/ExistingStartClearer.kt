package com.caldazo.app.screens

import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import com.caldazo.app.network.QwestDraftStore

/**
 * Clears a draft for the existing start route point.
 */
suspend fun clearExistingStartDraft(
    workingQwest: Qwest,
    existingStart: QwestStop?
) {
    // With no existing start, the draft is cleared under a null id.
    QwestDraftStore.clearRoutePointDraft(workingQwest.id, "start", existingStart?.id)
}
