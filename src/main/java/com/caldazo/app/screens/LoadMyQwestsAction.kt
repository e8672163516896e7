package com.caldazo.app.screens

import com.caldazo.app.viewmodel.MyQwestsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MyQwestsViewModel::loadMyQwests on the given receiver.
private class LoadMyQwestsAction(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, MyQwestsViewModel::class.java, "loadMyQwests", "loadMyQwests()V", 0), () -> Unit {
    /**
     * The receiver is typed Any, so a non-MyQwestsViewModel receiver throws ClassCastException
     * only when invoked.
     */
    override fun invoke() {
        (receiver as MyQwestsViewModel).loadMyQwests()
    }
}
