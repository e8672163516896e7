package com.caldazo.app.screens

import com.caldazo.app.viewmodel.ProfileViewModel

// Bound reference to ProfileViewModel::loadProfile on the given receiver.
private class LoadProfileAction(
    private val receiver: Any,
) : () -> Unit {
    /**
     * The receiver is typed Any, so a non-ProfileViewModel receiver throws ClassCastException only
     * when invoked.
     */
    override fun invoke() {
        (receiver as ProfileViewModel).loadProfile()
    }
}
