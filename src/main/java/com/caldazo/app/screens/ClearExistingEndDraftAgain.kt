/*
 * Removes the stored "end" route-point draft for the qwest, using the existing end stop's id, or
 * null when none exists.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import com.caldazo.app.network.QwestDraftStore

private suspend fun clearExistingEndDraftAgain(workingQwest: Qwest, existingEnd: QwestStop?) {
    QwestDraftStore.clearRoutePointDraft(
        qwestId = workingQwest.id,
        pointType = "end",
        pointId = existingEnd?.id
    )
}
