package com.tellarex.core.model

import com.tellarex.engine.PersonID
import com.tellarex.engine.PlayerClub
import com.tellarex.engine.PlayerGender
import com.tellarex.engine.newIdentifier

/// Player input with an optional person ID, gender and club.
data class PlayerInput(
    val id: String = newIdentifier(),
    val name: String,
    /** Person ID of the player, if known. */
    val personID: PersonID? = null,
    /** Player gender, if known. */
    val gender: PlayerGender? = null,
    /** Player club, if known. */
    val club: PlayerClub? = null,
)
