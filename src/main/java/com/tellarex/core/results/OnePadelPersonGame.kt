package com.tellarex.core.results

import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.Match
import com.tellarex.engine.PersonID
import com.tellarex.engine.Player
import com.tellarex.engine.Round
import com.tellarex.engine.Standing
import com.tellarex.engine.TournamentFormatID

/**
 * The tournaments of one person, turned into [TournamentRecord]s by [records].
 */
data class OnePadelPersonGame(
    val tournaments: List<Tournament>,
) {

    /**
     * One tournament: its id, date, raw format id, the seats mapping each seat code to a person,
     * and the scored lines.
     */
    data class Tournament(
        val id: String,
        val dateEpochMillis: Long,
        val format: String,
        val seats: Map<String, PersonID>,
        val lines: List<Line>,
    )

    /**
     * One scored pair-vs-pair line: [pair1] and [pair2] hold seat codes, named by [records].
     * [round] groups lines into Rounds, ordered by round number.
     */
    data class Line(
        val round: Int,
        val pair1: List<String>,
        val pair2: List<String>,
        val score1: Int,
        val score2: Int,
    )

    /**
     * The game as one [TournamentRecord] per tournament, with players named through [name].
     * Players are created once per (tournament, seat code); standings are sorted by player id and
     * the unknown format falls back to Americano.
     */
    fun records(name: (PersonID?) -> String): List<TournamentRecord> = tournaments.map { tournament ->
        val byCode = mutableMapOf<String, Player>()
        /**
         * getOrPut keeps one Player per seat code, so every line naming a code shares it. The map
         * is rebuilt per tournament, so players are never shared across tournaments.
         */
        fun playerFor(code: String): Player = byCode.getOrPut(code) {
            // A code missing from seats gives a null person, and name is still called with null.
            val who = tournament.seats[code]
            Player(code, name(who), who)
        }

        /**
         * toSortedMap orders rounds by ascending number whatever the line order; lines inside a
         * round keep their input order.
         */
        val rounds = tournament.lines
            .groupBy { it.round }
            .toSortedMap()
            .map { (roundNumber, lines) ->
                Round(
                    number = roundNumber,
                    matches = lines.map { line ->
                        Match(
                            pair1 = line.pair1.map(::playerFor),
                            pair2 = line.pair2.map(::playerFor),
                            scoresPair1 = line.score1,
                            scoresPair2 = line.score2,
                        )
                    },
                    durationSeconds = 0,
                )
            }

        /**
         * byCode is only filled while building rounds, so this must run after them. Seats used by
         * no line get no standing, and no lines means no standings.
         */
        val standings = byCode.values
            .sortedBy { it.id }
            .map { Standing(player = it) }

        TournamentRecord(
            id = tournament.id,
            dateEpochMillis = tournament.dateEpochMillis,
            standings = standings,
            rounds = rounds,
            format = TournamentFormatID.fromRawValue(tournament.format) ?: TournamentFormatID.AMERICANO,
        )
    }
}
