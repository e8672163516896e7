/*
 * Wraps a ProfileViewModel as a zero-argument function whose every call runs loadProfile.
 */
package com.caldazo.app.screens

import com.caldazo.app.viewmodel.ProfileViewModel
import kotlin.Unit

/**
 * Also calls loadProfile.
 */
internal class ProfileReloadAction(private val receiver: ProfileViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.loadProfile()
    }
}
