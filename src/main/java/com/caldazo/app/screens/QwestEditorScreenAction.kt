package com.caldazo.app.screens

import androidx.compose.runtime.MutableState
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Zero-argument callback that forwards its captured values to runQwestEditorAction. The plain
 * values are fixed when the action is built, but the MutableState holders are shared references,
 * so their current contents are what gets passed.
 */
class QwestEditorScreenAction(
    private val scope: CoroutineScope,
    private val isBranching: Boolean,
    private val isOpenCollection: Boolean,
    private val workingQwest: Qwest?,
    private val text: String,
    private val startPoint: QwestStop?,
    private val state0: MutableState<String>,
    private val state1: MutableState<String>,
    private val state2: MutableState<String>,
    private val state3: MutableState<String>,
    private val state4: MutableState<String>,
    private val state5: MutableState<String>,
    private val state6: MutableState<String>,
    private val state7: MutableState<Boolean>,
    private val state8: MutableState<String>,
    private val state9: MutableState<String>
) : () -> Unit {
    /**
     * Every call passes the same arguments in constructor order.
     */
    override fun invoke() {
        runQwestEditorAction(
            scope,
            isBranching,
            isOpenCollection,
            workingQwest,
            text,
            startPoint,
            state0,
            state1,
            state2,
            state3,
            state4,
            state5,
            state6,
            state7,
            state8,
            state9
        )
    }
}

/**
 * Opens the Start point form for [startPoint], or for a new one when it is null, filled from a
 * stored draft when there is one. An Open Collection has no Start point: the form stays closed and
 * [startNotice] shows [text] instead.
 */
fun runQwestEditorAction(
    scope: CoroutineScope,
    isBranching: Boolean,
    isOpenCollection: Boolean,
    workingQwest: Qwest?,
    text: String,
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
        startNotice.value = text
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
