package com.tellarex.app.feature.person

import com.tellarex.core.backend.UserFacingMessage
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.results.OnePadelPersonRelations
import com.tellarex.core.results.PlayerDossier

/** Everything the person screen renders. */
data class PersonUiState(
    val name: String = "",
    val isSelf: Boolean = false,
    val isHidden: Boolean = false,
    val hasAccount: Boolean = false,
    val canBlock: Boolean = false,
    val dossier: PlayerDossier? = null,
    val relations: OnePadelPersonRelations? = null,
    val records: List<TournamentRecord> = emptyList(),
    val blockError: UserFacingMessage? = null,
    val blocked: Boolean = false,
    val friendship: PersonFriendship = PersonFriendship.NONE,
    val friendRateLimited: Boolean = false,
    /** Null = no preview photo. */
    val previewPhotoUrl: String? = null,
)
