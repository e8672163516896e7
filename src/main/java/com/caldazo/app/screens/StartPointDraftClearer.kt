package com.caldazo.app.screens

import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import com.caldazo.app.network.QwestDraftStore

/**
 * Clears the draft for the start route point.
 */
suspend fun clearStartPointDraft(
    workingQwest: Qwest,
    startPoint: QwestStop?
) {
    // Same "start" key as the existing-start clearers; a null id means no start.
    QwestDraftStore.clearRoutePointDraft(workingQwest.id, "start", startPoint?.id)
}
