package com.caldazo.app

import com.caldazo.app.models.BetaInvitation

/**
 * Function object that forwards each invitation to MainActivity.emailBetaInvitation with the
 * captured activity.
 */
internal class EmailBetaInvitationReference(private val activity: MainActivity) : (BetaInvitation) -> Unit {
    override fun invoke(invitation: BetaInvitation) {
        MainActivity.emailBetaInvitation(activity, invitation)
    }
}
