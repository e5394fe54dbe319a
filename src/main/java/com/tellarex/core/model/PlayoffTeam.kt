package com.tellarex.core.model

import com.tellarex.engine.Player
import com.tellarex.engine.newIdentifier

/**
 * A seeded playoff team whose display name joins its players' names, so players A and B show as "A
 * & B".
 */
data class PlayoffTeam(
    val id: String = newIdentifier(),
    val players: List<Player>,
    val seed: Int,
) {
    val displayName: String
        get() = players.joinToString(" & ") { it.name }
}
