@file:JvmName("StandingsAccumulatorKt")

package com.tellarex.engine

/**
 * Groups the roster into fixed pairs of consecutive players; a trailing
 * odd player is left out.
 */
fun fixedPairsFromList(players: List<Player>): List<List<Player>> =
    (0 until players.size - 1 step 2).map { listOf(players[it], players[it + 1]) }

/**
 * Pair (team) order by matchesWon ↓ then pointDiff ↓ then pointsFor ↓ then
 * name — collation owned by the caller.
 */
fun pairOrderComparator(collator: NameCollator): Comparator<Standing> =
    Comparator { a, b ->
        when {
            // Operands are reversed (b before a) so larger values sort first.
            a.matchesWon != b.matchesWon -> b.matchesWon.compareTo(a.matchesWon)
            a.pointDiff != b.pointDiff -> b.pointDiff.compareTo(a.pointDiff)
            // Reached only when wins and difference are equal; 30–20 ranks above 20–10.
            a.pointsFor != b.pointsFor -> b.pointsFor.compareTo(a.pointsFor)
            else -> collator.compare(a.player.name, b.player.name)
        }
    }

/**
 * The first entry of the standings as the overall winner, or nothing for an
 * empty standings list.
 */
fun topOverallWinner(standings: List<Standing>): List<TournamentWinner> {
    // Takes only the first entry, so callers must sort first; a tie for first still yields one
    // winner.
    val top = standings.firstOrNull() ?: return emptyList()
    return listOf(
        TournamentWinner(
            player = top.player,
            category = TournamentWinner.Category.Overall,
            finalStanding = top
        )
    )
}
