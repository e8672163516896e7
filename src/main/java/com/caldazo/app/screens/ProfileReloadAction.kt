package com.caldazo.app.screens

import com.caldazo.app.viewmodel.ProfileViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Also calls loadProfile; the receiver must be a ProfileViewModel or invoke throws.
 */
internal class ProfileReloadAction(receiver: Any?) : FunctionReferenceImpl(0, receiver, ProfileViewModel::class.java, "loadProfile", "loadProfile()V", 0), Function0<Unit> {
    override fun invoke() {
        (this.receiver as ProfileViewModel).loadProfile()
    }
}
