/*
 * Clears the stored end-point route draft for the qwest, passing the end point's id, or null when
 * there is none.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import com.caldazo.app.network.QwestDraftStore

suspend fun clearEndPointDraft(workingQwest: Qwest, endPoint: QwestStop?) {
    QwestDraftStore.clearRoutePointDraft(
        qwestId = workingQwest.id,
        pointType = "end",
        pointId = endPoint?.id
    )
}
