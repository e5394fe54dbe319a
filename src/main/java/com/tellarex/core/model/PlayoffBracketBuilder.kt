/*
 * Turns group-stage standings into the opening round of a playoff bracket. `teams` takes the top
 * `count * 2` standings and pairs players into two-player teams, numbering seeds in the order
 * teams are created. `makeBracket` sizes the field through `PlayoffFormat.teamCount`, builds the
 * teams, reorders them by `seedOrder`, then pairs consecutive teams into first-round matches.
 * `PlayoffBracket.submitResult` creates the later rounds.
 */
package com.tellarex.core.model

import com.tellarex.engine.Standing

/// Builds a playoff bracket from a finished group-stage standing.
object PlayoffBracketBuilder {

    /**
     * Adjacent entries meet in round one, so with 4 teams seed 1 plays 4 and seed 2 plays 3. Other
     * sizes fall back to plain 1..n order.
     */
    private fun seedOrder(teamCount: Int): List<Int> = when (teamCount) {
        8 -> listOf(1, 8, 4, 5, 2, 7, 3, 6)
        4 -> listOf(1, 4, 2, 3)
        2 -> listOf(1, 2)
        else -> (1..maxOf(teamCount, 1)).toList()
    }

    /// Builds the playoff teams from the top `count * 2` standings.
    fun teams(standings: List<Standing>, count: Int, pairing: PlayoffPairingStrategy): List<PlayoffTeam> {
        val seeded = standings.take(count * 2)
        val out = mutableListOf<PlayoffTeam>()

        when (pairing) {
            PlayoffPairingStrategy.BALANCED -> {
                var i = 0
                var j = seeded.size - 1
                // With 8 standings, i and j meet after four teams: (1,8), (2,7), (3,6), (4,5).
                // With an odd count, the middle standing is left out.
                while (i < j) {
                    val team = PlayoffTeam(
                        players = listOf(seeded[i].player, seeded[j].player),
                        seed = out.size + 1,
                    )
                    out.add(team)
                    i += 1
                    j -= 1
                }
            }
            PlayoffPairingStrategy.TOP_DOWN -> {
                var i = 0
                // A trailing odd standing gets no partner.
                while (i + 1 < seeded.size) {
                    val team = PlayoffTeam(
                        players = listOf(seeded[i].player, seeded[i + 1].player),
                        seed = out.size + 1,
                    )
                    out.add(team)
                    i += 2
                }
            }
        }
        return out
    }

    /// Generates the opening round fixtures, pairing teams in seed order.
    fun makeBracket(
        standings: List<Standing>,
        format: PlayoffFormat,
        pairing: PlayoffPairingStrategy,
    ): PlayoffBracket {
        // With 10 standings, 10 / 2 = 5 gives a highest power of two of 4, so QUARTER_FINAL
        // shrinks to 4 teams.
        val count = PlayoffFormat.teamCount(format, standings.size)
        val teams = teams(standings, count, pairing)
        val order = seedOrder(teams.size)
        // Order teams by their assigned seed.
        val ordered = order.mapNotNull { seed -> teams.firstOrNull { it.seed == seed } }

        val matches = mutableListOf<PlayoffMatch>()
        var i = 0
        var slot = 0
        // A team left over after pairing gets no match.
        while (i + 1 < ordered.size) {
            matches.add(
                PlayoffMatch(
                    team1 = ordered[i],
                    team2 = ordered[i + 1],
                    round = format.firstRound,
                    slot = slot,
                ),
            )
            i += 2
            slot += 1
        }

        return PlayoffBracket(format = format, pairing = pairing, matches = matches)
    }
}
