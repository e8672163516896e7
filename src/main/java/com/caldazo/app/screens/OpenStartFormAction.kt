package com.caldazo.app.screens

import androidx.compose.runtime.MutableState
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Zero-argument callback that forwards its captured values to openStartPointForm. The plain
 * values are fixed when the action is built, but the MutableState holders are shared references,
 * so their current contents are what gets passed.
 */
class OpenStartFormAction(
    private val scope: CoroutineScope,
    private val isBranching: Boolean,
    private val isOpenCollection: Boolean,
    private val workingQwest: Qwest?,
    private val openCollectionNotice: String,
    private val startPoint: QwestStop?,
    private val startTitle: MutableState<String>,
    private val startDescription: MutableState<String>,
    private val startStory: MutableState<String>,
    private val startLatitude: MutableState<String>,
    private val startLongitude: MutableState<String>,
    private val startRadius: MutableState<String>,
    private val startPoints: MutableState<String>,
    private val showStartDialog: MutableState<Boolean>,
    private val startSavedLocationName: MutableState<String>,
    private val startNotice: MutableState<String>
) : () -> Unit {
    /**
     * Every call passes the same arguments in constructor order.
     */
    override fun invoke() {
        openStartPointForm(
            scope,
            isBranching,
            isOpenCollection,
            workingQwest,
            openCollectionNotice,
            startPoint,
            startTitle,
            startDescription,
            startStory,
            startLatitude,
            startLongitude,
            startRadius,
            startPoints,
            showStartDialog,
            startSavedLocationName,
            startNotice
        )
    }
}

/**
 * Opens the Start point form for [startPoint], or for a new one when it is null, filled from a
 * stored draft when there is one. An Open Collection has no Start point: the form stays closed and
 * [startNotice] shows [openCollectionNotice] instead.
 */
fun openStartPointForm(
    scope: CoroutineScope,
    isBranching: Boolean,
    isOpenCollection: Boolean,
    workingQwest: Qwest?,
    openCollectionNotice: String,
    startPoint: QwestStop?,
    startTitle: MutableState<String>,
    startDescription: MutableState<String>,
    startStory: MutableState<String>,
    startLatitude: MutableState<String>,
    startLongitude: MutableState<String>,
    startRadius: MutableState<String>,
    startPoints: MutableState<String>,
    showStartDialog: MutableState<Boolean>,
    startSavedLocationName: MutableState<String>,
    startNotice: MutableState<String>
) {
    val qwest = workingQwest ?: return
    if (isOpenCollection) {
        startNotice.value = openCollectionNotice
        return
    }
    startNotice.value = ""
    startSavedLocationName.value = ""
    scope.launch {
        loadStartPointDraft(
            qwest, startPoint, startTitle, startDescription, startStory, startLatitude,
            startLongitude, startRadius, startPoints, showStartDialog
        )
    }
}
