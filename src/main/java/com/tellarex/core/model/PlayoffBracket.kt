package com.tellarex.core.model

/// A playoff bracket: an ordered collection of matches organized by round.
data class PlayoffBracket(
    val format: PlayoffFormat,
    val pairing: PlayoffPairingStrategy,
    val matches: List<PlayoffMatch>,
) {
    /** True when the final has a winner. */
    val isComplete: Boolean get() = matches.find { it.round == PlayoffRoundStage.FINAL }?.winnerTeamId != null

    /** The tournament winner team, if the final is settled. */
    val champion: PlayoffTeam? get() = matches.find { it.round == PlayoffRoundStage.FINAL }?.winner

    /** Matches in one round, ordered by bracket position. */
    fun matches(round: PlayoffRoundStage): List<PlayoffMatch> =
        matches.filter { it.round == round }.sortedBy { it.slot }

    /** The rounds present in the bracket, from earliest to latest. */
    val playedStages: List<PlayoffRoundStage>
        get() = PlayoffRoundStage.entries.filter { stage -> matches.any { it.round == stage } }

    /** Returns a new bracket with the result scored and the winner advanced. */
    fun submitResult(matchId: String, score1: Int, score2: Int): PlayoffBracket {
        // An unknown match ID leaves the bracket unchanged.
        val i = matches.indexOfFirst { it.id == matchId }.takeIf { it >= 0 } ?: return this
        val match = matches[i]
        // A tie counts as a win for team2.
        val updated = match.copy(
            score1 = score1,
            score2 = score2,
            winnerTeamId = (if (score1 > score2) match.team1 else match.team2).id,
        )

        val newMatches = matches.toMutableList()
        newMatches[i] = updated
        val next = copy(matches = newMatches)

        // When a round fully resolves, seed the next round with its winners.
        val roundMatches = next.matches(updated.round)
        if (roundMatches.any { it.winnerTeamId == null }) return next
        // A stage with no next stage ends here.
        val stage = updated.round.next ?: return next
        // Re-scoring a match after the next round exists never rebuilds that round.
        if (next.matches.any { it.round == stage }) return next
        val winners = roundMatches.mapNotNull { it.winner }
        // Adjacent slots feed one next-round match. With 4 winners, slots 0 and 1 meet in slot 0
        // and slots 2 and 3 meet in slot 1. An odd last winner is dropped.
        val fresh = winners.indices.step(2)
            .takeWhile { it + 1 < winners.size }
            .mapIndexed { index, k ->
                PlayoffMatch(team1 = winners[k], team2 = winners[k + 1], round = stage, slot = index)
            }
        return next.copy(matches = next.matches + fresh)
    }
}
