package com.caldazo.app

import com.caldazo.app.models.BetaInvitation

/**
 * The returned callback holds the given activity and forwards every invitation to it.
 */
internal fun betaInvitationHandler(activity: MainActivity): (BetaInvitation) -> Unit = { invitation ->
    activity.emailBetaInvitation(invitation)
}
