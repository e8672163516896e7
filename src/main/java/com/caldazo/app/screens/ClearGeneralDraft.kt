package com.caldazo.app.screens

import com.caldazo.app.models.Qwest
import com.caldazo.app.network.QwestDraftStore

/**
 * Removes the stored general draft for this qwest, keyed by its id alone, with no point type or
 * point id.
 */
private suspend fun clearGeneralDraft(workingQwest: Qwest) {
    QwestDraftStore.clearGeneralDraft(qwestId = workingQwest.id)
}
