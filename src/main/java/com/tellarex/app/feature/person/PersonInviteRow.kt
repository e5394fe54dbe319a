package com.tellarex.app.feature.person

import com.tellarex.core.backend.InviteCandidate

// One candidate row plus the resolved action shown for it.
data class PersonInviteRow(
    val candidate: InviteCandidate,
    val action: PersonInviteAction,
    val isBusy: Boolean = false,
)
