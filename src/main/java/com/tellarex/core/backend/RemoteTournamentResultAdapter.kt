/*
 * Validates one backend tournament result (header, standings rows and match rows) and builds a
 * TournamentRecord together with the set of metadata the payload could not supply. importedRecord
 * does all the work in order: it parses the header, fills a per-participant Projection map from
 * the standings, then walks the match rows. Each match row is split into a regular round match or
 * a playoff row, and its score is tallied into those projections. Rounds, standings and the
 * playoff bracket are then assembled from that state. Any invalid input throws AdapterError
 * through fail, so a caller gets either a complete entry or an exception. The projections map is
 * the shared state: the standings loop fills it, players() reads it and updateStats mutates its
 * counters.
 */
package com.tellarex.core.backend

import com.tellarex.core.json.SwiftJson
import com.tellarex.core.model.PlayoffBracket
import com.tellarex.core.model.PlayoffFormat
import com.tellarex.core.model.PlayoffMatch
import com.tellarex.core.model.PlayoffPairingStrategy
import com.tellarex.core.model.PlayoffRoundStage
import com.tellarex.core.model.PlayoffTeam
import com.tellarex.core.model.TournamentConfigurationSnapshot
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.results.ReceivedTournamentHistoryEntry
import com.tellarex.core.results.UnavailableMetadata
import com.tellarex.engine.Match
import com.tellarex.engine.PersonID
import com.tellarex.engine.Player
import com.tellarex.engine.Round
import com.tellarex.engine.Standing
import com.tellarex.engine.TournamentFormatID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Converts one backend occurrence result into a tournament history record. */
object RemoteTournamentResultAdapter {

    /**
     * Each constant names the validation step that rejected the input; callers read it from
     * AdapterError.failure.
     */
    enum class Failure {
        INVALID_TOURNAMENT_ID,
        INVALID_DATE,
        INVALID_UPDATED_DATE,
        INVALID_REVISION,
        INVALID_OCCURRENCE_ID,
        INVALID_CONFIGURATION,
        UNSUPPORTED_FORMAT,
        INCONSISTENT_TOURNAMENT_ID,
        DUPLICATE_PARTICIPATION_ID,
        INVALID_PARTICIPATION_ID,
        INVALID_PERSON_ID,
        INVALID_REGULAR_ROUND,
        INVALID_MATCH_ID,
        DUPLICATE_MATCH_ID,
        INVALID_MATCH_SIDES,
        MISSING_PLAYER_NAME,
        MISSING_PLAYOFF_STAGE,
        INVALID_PLAYOFF_SLOT,
    }

    /**
     * The message is "FAILURE: detail" when a detail is given, else the constant name alone; for
     * example, UNSUPPORTED_FORMAT with detail "x" gives "UNSUPPORTED_FORMAT: x".
     */
    class AdapterError(val failure: Failure, detail: String? = null) :
        Exception(detail?.let { "$failure: $it" } ?: failure.name)

    /**
     * Discards the unavailable-metadata set and throws the same AdapterError cases as
     * importedRecord.
     */
    fun record(result: OccurrenceTournamentResult): TournamentRecord = importedRecord(result).record

    fun importedRecord(result: OccurrenceTournamentResult): ReceivedTournamentHistoryEntry {
        val dto = result.tournament
        val tournamentId = canonicalUuid(dto.id) ?: fail(Failure.INVALID_TOURNAMENT_ID)
        val playedAtDate = SocialDates.parse(dto.playedAt) ?: fail(Failure.INVALID_DATE)
        val updatedAtDate = SocialDates.parse(dto.updatedAt) ?: fail(Failure.INVALID_UPDATED_DATE)
        // Zero and negative revisions are both rejected.
        if (dto.sourceRevision <= 0) fail(Failure.INVALID_REVISION)
        // The occurrence id is optional: if absent it stays null, but if present it must
        // canonicalize or the whole import fails.
        val occurrenceId = dto.occurrenceId?.let { canonicalUuid(it) ?: fail(Failure.INVALID_OCCURRENCE_ID) }
        // The format must be both known and implemented; the raw string goes into the failure
        // detail.
        val format = TournamentFormatID.fromRawValue(dto.format)
            ?.takeIf { it.isImplemented } ?: fail(Failure.UNSUPPORTED_FORMAT, dto.format)

        // Any exception while decoding the configuration becomes INVALID_CONFIGURATION; an absent
        // configuration leaves metadata null, which later marks score unit and round duration as
        // unavailable.
        val metadata: TournamentConfigurationSnapshot? = dto.configuration
            ?.let { runCatching { SwiftJson.configurationFromJson(it) }.getOrElse {
                fail(Failure.INVALID_CONFIGURATION)
            } }
        // Champion ids are read from the raw JSON. Non-string or non-canonicalizable entries are
        // dropped without failing, and an empty result becomes null rather than an empty list.
        val championIds = (dto.configuration?.get("championIDs") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.let(::canonicalUuid) }
            ?.takeIf { it.isNotEmpty() }

        // Keyed by canonical participation id, so match-row ids must be canonicalized before
        // lookup; insertion order follows the standings rows.
        val projections = linkedMapOf<String, Projection>()
        for (row in result.standings) {
            // Compares raw strings against dto.id, not canonicalized ids.
            if (row.tournamentId != dto.id) fail(Failure.INCONSISTENT_TOURNAMENT_ID)
            val participationId = canonicalUuid(row.participationId)
                ?: fail(Failure.INVALID_PARTICIPATION_ID)
            // A repeated participation id across standings rows aborts the import instead of
            // overwriting the earlier row.
            if (participationId in projections) fail(Failure.DUPLICATE_PARTICIPATION_ID)
            projections[participationId] = Projection(
                player = Player(
                    id = participationId,
                    name = row.playerName.ifEmpty { fail(Failure.MISSING_PLAYER_NAME) },
                    personID = row.personId?.let {
                        PersonID(canonicalUuid(it) ?: fail(Failure.INVALID_PERSON_ID))
                    },
                ),
                displayedFor = row.pointsFor,
                displayedAgainst = row.pointsAgainst,
            )
        }

        // matchIds spans both phases, so a regular and a playoff match may not share an id.
        val roundMatches = mutableListOf<Pair<Int, Match>>()
        val playoffRows = mutableListOf<PlayoffProjection>()
        val matchIds = mutableSetOf<String>()
        for (row in result.matches) {
            if (row.tournamentId != dto.id) fail(Failure.INCONSISTENT_TOURNAMENT_ID)
            val roundNumber: Int?
            val slot: Int?
            val playoffStage: PlayoffRoundStage?
            when (row.phase) {
                RemoteMatchPhase.REGULAR -> {
                    // The round number must be present and at least 1.
                    roundNumber = row.roundNumber?.takeIf { it > 0 } ?: fail(Failure.INVALID_REGULAR_ROUND)
                    slot = null
                    playoffStage = null
                }
                RemoteMatchPhase.PLAYOFF -> {
                    roundNumber = null
                    val rawStage = row.playoffStage ?: fail(Failure.MISSING_PLAYOFF_STAGE)
                    // A stage that is present but unrecognized reports the same failure as a
                    // missing one.
                    playoffStage = PlayoffRoundStage.fromRawValue(rawStage.rawValue)
                        ?: fail(Failure.MISSING_PLAYOFF_STAGE)
                    // Slot 0 is valid; only a missing or negative slot fails.
                    slot = row.slot?.takeIf { it >= 0 } ?: fail(Failure.INVALID_PLAYOFF_SLOT)
                }
            }
            val matchId = canonicalUuid(row.matchId) ?: fail(Failure.INVALID_MATCH_ID)
            if (!matchIds.add(matchId)) fail(Failure.DUPLICATE_MATCH_ID)
            val pair1 = players(row.pair1ParticipationIds, row.pair1Names, projections)
            val pair2 = players(row.pair2ParticipationIds, row.pair2Names, projections)
            // Both sides must be non-empty and share no participant; for example, [A, B] against
            // [B, C] fails.
            if (pair1.isEmpty() || pair2.isEmpty() || pair1.map { it.id }.intersect(pair2.map { it.id }.toSet()).isNotEmpty()) {
                fail(Failure.INVALID_MATCH_SIDES)
            }
            // playoffStage is null exactly for REGULAR rows, so roundNumber is set here and slot
            // is set in the else branch.
            if (playoffStage == null) {
                roundMatches += checkNotNull(roundNumber) to Match(
                    id = matchId, pair1 = pair1, pair2 = pair2,
                    scoresPair1 = row.score1, scoresPair2 = row.score2,
                )
            } else {
                playoffRows += PlayoffProjection(
                    id = matchId, stage = playoffStage, slot = checkNotNull(slot),
                    pair1 = pair1, pair2 = pair2, scoreP1 = row.score1, scoreP2 = row.score2,
                )
            }
            // Playoff matches also count toward wins, losses and ties, but with a null round
            // number they add no round to roundsPlayed.
            updateStats(projections, pair1, pair2, row.score1, row.score2, roundNumber)
        }

        // The sorted map orders rounds ascending, with matches in arrival order. Gaps are kept, so
        // rows for rounds 1 and 3 give two Round objects. Duration is 0 without configuration.
        val rounds = roundMatches.groupBy({ it.first }, { it.second }).toSortedMap()
            .map { (number, matches) -> Round(number = number, matches = matches,
                durationSeconds = metadata?.roundDurationSeconds ?: 0) }
        // Output order comes from the backend position field; roundsPlayed counts distinct regular
        // round numbers.
        val standings = result.standings.sortedBy { it.position }.mapNotNull { row ->
            val playerId = canonicalUuid(row.participationId) ?: return@mapNotNull null
            val projection = projections[playerId] ?: return@mapNotNull null
            Standing(
                id = playerId, player = projection.player,
                pointsFor = projection.displayedFor, pointsAgainst = projection.displayedAgainst,
                matchesWon = projection.wins, matchesLost = projection.losses, matchesTied = projection.ties,
                roundsPlayed = projection.rounds.size,
            )
        }

        val unavailable = mutableSetOf<UnavailableMetadata>()
        if (metadata == null) {
            unavailable += UnavailableMetadata.SCORE_UNIT
            unavailable += UnavailableMetadata.ROUND_DURATION
        }
        // The payload carries no pairing or seeding, so the bracket built below uses a fixed
        // TOP_DOWN pairing and slot-derived seeds.
        if (playoffRows.isNotEmpty()) {
            unavailable += UnavailableMetadata.PLAYOFF_PAIRING_STRATEGY
            unavailable += UnavailableMetadata.PLAYOFF_SEEDING
        }
        val record = TournamentRecord(
            id = tournamentId,
            dateEpochMillis = playedAtDate.toEpochMilli(),
            updatedAtEpochMillis = updatedAtDate.toEpochMilli(),
            sourceRevision = dto.sourceRevision,
            title = dto.title,
            standings = standings,
            rounds = rounds,
            format = format,
            configuration = metadata,
            playoff = if (playoffRows.isEmpty()) null else makePlayoff(playoffRows),
            occurrenceID = occurrenceId,
            championIDs = championIds,
        )
        return ReceivedTournamentHistoryEntry(record, unavailable)
    }

    private fun fail(failure: Failure, detail: String? = null): Nothing =
        throw AdapterError(failure, detail)

    /**
     * Resolves each id to the standings Player when known, keeping its name and personID;
     * otherwise it creates a Player from the match-row name with no personID.
     */
    private fun players(
        ids: List<String>,
        names: List<String>,
        projections: Map<String, Projection>,
    ): List<Player> {
        // The ids and names lists must align one to one, and an empty side is rejected here before
        // the caller's own check.
        if (ids.isEmpty() || ids.size != names.size) fail(Failure.INVALID_MATCH_SIDES)
        return ids.mapIndexed { index, rawId ->
            val id = canonicalUuid(rawId) ?: fail(Failure.INVALID_PARTICIPATION_ID)
            // A standings name takes precedence, so an empty match-row name is only an error for
            // participants missing from the standings.
            val resolvedName = projections[id]?.player?.name ?: names[index]
            if (resolvedName.isEmpty()) fail(Failure.MISSING_PLAYER_NAME)
            projections[id]?.player ?: Player(id = id, name = resolvedName)
        }
    }

    private fun updateStats(
        projections: Map<String, Projection>,
        pair1: List<Player>,
        pair2: List<Player>,
        score1: Int?,
        score2: Int?,
        roundNumber: Int?,
    ) {
        // If either score is null, the match changes no counters.
        val left = score1 ?: return
        val right = score2 ?: return
        fun apply(players: List<Player>, mine: Int, theirs: Int) {
            // Players absent from the standings have no projection and are skipped.
            val sideProjections = players.mapNotNull { projections[it.id] }
            for (item in sideProjections) {
                when {
                    mine == theirs -> item.ties++
                    mine > theirs -> item.wins++
                    else -> item.losses++
                }
                // rounds is a set, so several matches in the same round count once.
                roundNumber?.let(item.rounds::add)
            }
        }
        apply(pair1, left, right)
        apply(pair2, right, left)
    }

    private fun makePlayoff(rows: List<PlayoffProjection>): PlayoffBracket {
        // Teams are keyed by sorted player ids, so the same pair in either order is one team, and
        // its first appearance fixes the seed.
        val teams = HashMap<String, PlayoffTeam>()
        fun team(players: List<Player>, seed: Int): PlayoffTeam {
            val key = players.map { it.id }.sorted().joinToString(":")
            return teams.getOrPut(key) { PlayoffTeam(players = players, seed = seed) }
        }
        val matches = rows.map { row ->
            val home = team(row.pair1, row.slot * 2 + 1)
            val away = team(row.pair2, row.slot * 2 + 2)
            // The winner is null when either score is missing or the scores are equal.
            val winner = row.scoreP1?.let { left -> row.scoreP2?.let { right ->
                if (left != right) if (left > right) home.id else away.id else null
            } }
            PlayoffMatch(row.id, home, away, row.scoreP1, row.scoreP2, row.stage, row.slot, winner)
        }
        val stages = rows.map { it.stage }
        return PlayoffBracket(
            format = when {
                stages.contains(PlayoffRoundStage.QUARTERFINAL) -> PlayoffFormat.QUARTER_FINAL
                stages.contains(PlayoffRoundStage.SEMIFINAL) -> PlayoffFormat.SEMI_FINAL
                else -> PlayoffFormat.FINAL_ONLY
            },
            pairing = PlayoffPairingStrategy.TOP_DOWN,
            matches = matches,
        )
    }

    /**
     * Mutable per-participant tally; displayed points stay fixed while the counters grow as match
     * rows are processed.
     */
    private class Projection(val player: Player, val displayedFor: Int, val displayedAgainst: Int) {
        var wins = 0
        var losses = 0
        var ties = 0
        val rounds = linkedSetOf<Int>()
    }

    /**
     * Holds a validated playoff row until makePlayoff turns all rows into a bracket at once.
     */
    private class PlayoffProjection(
        val id: String,
        val stage: PlayoffRoundStage,
        val slot: Int,
        val pair1: List<Player>,
        val pair2: List<Player>,
        val scoreP1: Int?,
        val scoreP2: Int?,
    )
}
