package com.caldazo.app.screens

import com.caldazo.app.viewmodel.ProfileViewModel

/**
 * Bound reference to loadProfile. The receiver must be a ProfileViewModel or invoke throws.
 */
internal class ProfileLoadAction(private val receiver: Any?) : Function0<Unit> {
    override fun invoke() {
        (this.receiver as ProfileViewModel).loadProfile()
    }
}
