package com.caldazo.app.screens

import com.caldazo.app.viewmodel.MyQwestsViewModel

// Bound reference to MyQwestsViewModel::loadMyQwests on the given receiver.
class LoadMyQwestsAction(
    private val receiver: Any,
) : () -> Unit {
    /**
     * The receiver is typed Any, so a non-MyQwestsViewModel receiver throws ClassCastException
     * only when invoked.
     */
    override fun invoke() {
        (receiver as MyQwestsViewModel).loadMyQwests()
    }
}
