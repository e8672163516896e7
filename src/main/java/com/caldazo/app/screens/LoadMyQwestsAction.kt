package com.caldazo.app.screens

import com.caldazo.app.viewmodel.MyQwestsViewModel

// Bound reference to MyQwestsViewModel::loadMyQwests on the given receiver.
class LoadMyQwestsAction(
    private val receiver: MyQwestsViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.loadMyQwests()
    }
}
