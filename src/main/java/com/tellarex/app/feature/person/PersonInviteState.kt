package com.tellarex.app.feature.person

import com.tellarex.core.backend.UserFacingMessage

// The invite-candidate block: its rows and an optional error.
data class PersonInviteState(
    val rows: List<PersonInviteRow> = emptyList(),
    val error: UserFacingMessage? = null,
)
