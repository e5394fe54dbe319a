/*
 * Converts a local TournamentRecord into the request that replaces a tournament's remote snapshot.
 * snapshot builds the tournament row, standings, matches and participations from the same record,
 * and converts every ID with uuidParam. Timestamps go from epoch millis to ISO strings through
 * IsoDates.millis. Standings come from record.placings, while participations come from
 * record.standings. Match rows list the regular rounds first, then the playoff matches.
 */
package com.tellarex.core.backend

import com.tellarex.core.json.SwiftJson
import com.tellarex.core.model.TournamentConfigurationSnapshot
import com.tellarex.core.model.TournamentRecord
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant

/** Map a local `TournamentRecord` to the Supabase snapshot payload. */
object SupabaseMapper {
    fun snapshot(record: TournamentRecord, hostUserId: String): ReplaceTournamentSnapshotRequest =
        ReplaceTournamentSnapshotRequest(
            pTournament = tournament(record, hostUserId),
            pStandings = standings(record),
            pMatches = matches(record),
            pParticipations = participations(record),
        )

    fun tournament(record: TournamentRecord, hostUserId: String): RemoteTournament {
        return RemoteTournament(
            id = uuidParam(record.id),
            hostUserId = hostUserId,
            playedAt = IsoDates.millis(Instant.ofEpochMilli(record.dateEpochMillis)),
            updatedAt = IsoDates.millis(Instant.ofEpochMilli(record.updatedAtEpochMillis)),
            sourceRevision = record.sourceRevision,
            roundCount = record.roundCount,
            playerCount = record.playerCount,
            title = record.title,
            format = record.format.rawValue,
            configuration = record.configuration?.let { configuration(it, record.championIDs) },
            // `null` for standalone tournaments.
            occurrenceId = record.occurrenceID?.let { uuidParam(it) },
            isPrivate = record.isPrivate,
        )
    }

    /** The configuration JSON, with the uppercased champion IDs added when there are any. */
    private fun configuration(snapshot: TournamentConfigurationSnapshot, championIDs: List<String>?): JsonObject {
        val json = SwiftJson.configurationToJson(snapshot)
        val ids = championIDs.orEmpty()
        // When there are no champion IDs, whether null or empty, the configuration JSON is
        // returned unchanged, so no empty championIDs array is written.
        if (ids.isEmpty()) return json
        // Adding the entry replaces any championIDs key already in the JSON; for example, IDs
        // ["ab", "Cd"] become ["AB", "CD"].
        return JsonObject(json + ("championIDs" to JsonArray(ids.map { JsonPrimitive(it.uppercase()) })))
    }

    /**
     * Builds one participation for each entry in record.standings, pairing the player's ID with
     * the optional person ID; a missing personID stays null.
     */
    fun participations(record: TournamentRecord): List<RemoteOccurrenceParticipation> = record.standings.map {
        RemoteOccurrenceParticipation(
            uuidParam(it.player.id),
            it.player.personID?.rawValue?.let(::uuidParam),
        )
    }

    fun standings(record: TournamentRecord): List<RemoteStanding> {
        // Placings are flattened in order, and each player's 1-based position in the flat list is
        // passed after the null. With placings [[A, B], [C]], A gets 1, B gets 2 and C gets 3,
        // even though A and B share a placing.
        return record.placings.flatten().mapIndexed { index, standing ->
            RemoteStanding(
                uuidParam(record.id),
                uuidParam(standing.player.id),
                standing.player.personID?.rawValue?.let(::uuidParam),
                standing.player.name,
                null,
                index + 1,
                standing.pointsFor,
                standing.pointsAgainst,
            )
        }
    }

    fun matches(record: TournamentRecord): List<RemoteMatch> {
        // Computed once and shared by every match row.
        val tournamentId = uuidParam(record.id)
        // Regular rows carry the round number but no playoff stage. Participation IDs and names
        // come from the same pair lists, so the two lists line up index by index.
        val regularMatches = record.rounds.flatMap { round ->
            round.matches.map { match ->
                RemoteMatch(
                    tournamentId = tournamentId,
                    matchId = uuidParam(match.id),
                    phase = RemoteMatchPhase.REGULAR,
                    roundNumber = round.number,
                    pair1ParticipationIds = match.pair1.map { uuidParam(it.id) },
                    pair2ParticipationIds = match.pair2.map { uuidParam(it.id) },
                    pair1Names = match.pair1.map { it.name },
                    pair2Names = match.pair2.map { it.name },
                    score1 = match.scoresPair1,
                    score2 = match.scoresPair2,
                )
            }
        }
        // A record without a playoff adds no playoff rows.
        val playoffMatches = record.playoff?.matches.orEmpty().map { match ->
            val playoffRound =
                RemotePlayoffStage.entries.first { it.rawValue == match.round.rawValue }
            RemoteMatch(
                tournamentId = tournamentId,
                matchId = uuidParam(match.id),
                phase = RemoteMatchPhase.PLAYOFF,
                playoffStage = playoffRound,
                slot = match.slot,
                pair1ParticipationIds = match.team1.players.map { uuidParam(it.id) },
                pair2ParticipationIds = match.team2.players.map { uuidParam(it.id) },
                pair1Names = match.team1.players.map { it.name },
                pair2Names = match.team2.players.map { it.name },
                score1 = match.score1,
                score2 = match.score2,
            )
        }
        // Regular rows always come before playoff rows in the returned list.
        return regularMatches + playoffMatches
    }
}
