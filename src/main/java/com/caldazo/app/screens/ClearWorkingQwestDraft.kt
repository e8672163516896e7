/*
 * Clears the working qwest's general draft in QwestDraftStore, keyed by its id.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.Qwest
import com.caldazo.app.network.QwestDraftStore

suspend fun clearWorkingQwestDraft(workingQwest: Qwest) {
    QwestDraftStore.clearGeneralDraft(workingQwest.id)
}
