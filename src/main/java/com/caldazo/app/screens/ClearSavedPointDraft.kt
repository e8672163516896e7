/*
 * Clears the qwest's route-point draft for the caller-given point type, keyed by the existing
 * midpoint's id, or null when absent.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import com.caldazo.app.network.QwestDraftStore

private suspend fun clearSavedPointDraft(
    workingQwest: Qwest,
    savedPointType: String,
    existingMidpoint: QwestStop?
) {
    QwestDraftStore.clearRoutePointDraft(
        qwestId = workingQwest.id,
        pointType = savedPointType,
        pointId = existingMidpoint?.id
    )
}
