package com.caldazo.app.screens

import com.caldazo.app.viewmodel.ProfileViewModel
import kotlin.Unit

/**
 * Also calls loadProfile; the receiver must be a ProfileViewModel or invoke throws.
 */
internal class ProfileReloadAction(private val receiver: Any?) : Function0<Unit> {
    override fun invoke() {
        (this.receiver as ProfileViewModel).loadProfile()
    }
}
