/*
 * Identity of one player inside a match fact; the second constructor takes id, personID and name
 * from a Player.
 */
package com.tellarex.core.results

import com.tellarex.engine.PersonID
import com.tellarex.engine.Player

data class MatchFactParticipant(
    val participationID: String,
    val personID: PersonID?,
    val name: String,
) {
    constructor(player: Player) : this(
        participationID = player.id,
        personID = player.personID,
        name = player.name,
    )
}
