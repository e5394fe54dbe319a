package com.tellarex.core.organizer

import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.Player

/**
 * Players a recorded tournament actually counted, derived from its own data.
 *
 * For fixed-pair formats whose earliest round has well-formed sides, the players are listed
 * in the order of those sides, followed by any other players from the standings.
 */
public object RecordEntrants {
    public fun players(record: TournamentRecord): List<Player> {
        val fromStandings = record.standings.map { it.player }
        if (!record.formatDescriptor.hasFixedPairs) return fromStandings
        // With no rounds recorded, the standings order is used.
        val round0 = record.rounds.minByOrNull { it.number } ?: return fromStandings

        // A first round with no matches gives no sides, passes the check trivially, and returns
        // the standings order.
        val sides = round0.matches.flatMap { listOf(it.pair1, it.pair2) }
        val knownIds = fromStandings.map { it.id }.toSet()
        // Every side must be exactly two players, all present in the standings; otherwise the
        // standings order is used.
        val wellFormed = sides.all { side -> side.size == 2 && side.all { it.id in knownIds } }
        if (!wellFormed) return fromStandings

        val fromRounds = sides.flatten().distinctBy { it.id }
        val alreadyListed = fromRounds.map { it.id }.toSet()
        // Players missing from the first round keep their standings order after the rest.
        return fromRounds + fromStandings.filter { it.id !in alreadyListed }
    }
}
