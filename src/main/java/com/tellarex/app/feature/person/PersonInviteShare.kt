package com.tellarex.app.feature.person

import com.tellarex.core.backend.ConvocatoriaInvite
import com.tellarex.core.backend.InviteCandidate

// An invite to share for a candidate row.
data class PersonInviteShare(
    val candidate: InviteCandidate,
    val invite: ConvocatoriaInvite,
)
