/*
 * Clears the qwest's stored route draft under the "end" point type, keyed by the existing end's
 * id, or null if absent.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import com.caldazo.app.network.QwestDraftStore

private suspend fun clearExistingEndDraft(workingQwest: Qwest, existingEnd: QwestStop?) {
    QwestDraftStore.clearRoutePointDraft(
        qwestId = workingQwest.id,
        pointType = "end",
        pointId = existingEnd?.id
    )
}
