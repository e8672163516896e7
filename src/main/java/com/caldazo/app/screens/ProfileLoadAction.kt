/*
 * Wraps a ProfileViewModel so that calling the object with no arguments runs loadProfile.
 */
package com.caldazo.app.screens

import com.caldazo.app.viewmodel.ProfileViewModel
import kotlin.Unit

/**
 * Bound reference to loadProfile.
 */
internal class ProfileLoadAction(private val receiver: ProfileViewModel) : Function0<Unit> {
    override fun invoke() {
        receiver.loadProfile()
    }
}
