package com.caldazo.app.screens

import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import com.caldazo.app.network.QwestDraftStore

/**
 * Clears a draft for the existing start route point.
 */
suspend fun clearExistingStartDraftAlt(
    workingQwest: Qwest,
    existingStart: QwestStop?
) {
    // Same key as clearExistingStartDraft, so both calls clear one draft.
    QwestDraftStore.clearRoutePointDraft(workingQwest.id, "start", existingStart?.id)
}
