package com.caldazo.app.screens

import com.caldazo.app.viewmodel.ProfileViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ProfileViewModel::loadProfile on the given receiver.
private class LoadProfileAction(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, ProfileViewModel::class.java, "loadProfile", "loadProfile()V", 0), () -> Unit {
    /**
     * The receiver is typed Any, so a non-ProfileViewModel receiver throws ClassCastException only
     * when invoked.
     */
    override fun invoke() {
        (receiver as ProfileViewModel).loadProfile()
    }
}
