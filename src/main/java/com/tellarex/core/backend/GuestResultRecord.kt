/*
 * Turns a fetched guest tournament payload into a TournamentRecord whose record, player, match,
 * round and team IDs are UUID-shaped hashes of the share token, so rebuilding the same result
 * reproduces them. make first creates players from the standings sorted by position. It then walks
 * the matches once, tallying per-player wins, losses, ties and regular rounds into Line objects
 * and splitting regular rows from playoff rows. Standings, rounds and the optional playoff bracket
 * are built from those collections. The players map is shared state: standings register names
 * first, so names in matches resolve to those players, and entry wraps make with the claim's
 * origin.
 */
package com.tellarex.core.backend

import com.tellarex.core.model.PlayoffBracket
import com.tellarex.core.model.PlayoffFormat
import com.tellarex.core.model.PlayoffMatch
import com.tellarex.core.model.PlayoffPairingStrategy
import com.tellarex.core.model.PlayoffRoundStage
import com.tellarex.core.model.PlayoffTeam
import com.tellarex.core.model.ScoreUnit
import com.tellarex.core.model.TournamentConfigurationSnapshot
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.results.GuestClaimOrigin
import com.tellarex.core.results.ReceivedTournamentHistoryEntry
import com.tellarex.engine.Match
import com.tellarex.engine.PersonID
import com.tellarex.engine.Player
import com.tellarex.engine.Round
import com.tellarex.engine.Standing
import com.tellarex.engine.TournamentFormatID
import java.security.MessageDigest
import java.time.Clock
import java.time.Instant

/**
 * Build an app [TournamentRecord] from a fetched guest result.
 *
 * Player IDs are derived from the share token and the player name, so rebuilding the same
 * guest result yields the same IDs.
 */
internal object GuestResultRecord {

    /**
     * Uses the same seed as make, so the record ID depends only on the token, ignoring letter
     * case.
     */
    fun recordId(token: String): String = stableUuid(seed(token))

    /**
     * Lowercasing makes tokens that differ only in letter case map to the same IDs.
     */
    fun seed(token: String): String = "onepadel.guest-result:${token.lowercase()}"

    fun make(
        payload: GuestTournamentPayload,
        token: String,
        claimedName: String? = null,
        viewer: PersonID? = null,
        claimedAt: Instant? = null,
        clock: Clock = Clock.systemUTC(),
    ): TournamentRecord {
        val seed = seed(token)

        // Every derived ID hashes the token seed plus a tagged part such as player:Ana or match:3,
        // so IDs of different kinds never share a hash input.
        fun id(part: String): String = stableUuid("$seed:$part")

        val players = HashMap<String, Player>()

        // Returns the player already registered for this name, or creates one with the
        // name-derived ID when a match mentions a name that is not in the standings.
        fun player(name: String): Player =
            players.getOrPut(name) {
                Player(
                    id = id("player:$name"),
                    name = name,
                )
            }

        // The viewer is linked to at most one standing row: the first one carrying the claimed name.
        var ownerLinked = false
        val standingPlayers = ArrayList<Pair<GuestTournamentPayload.StandingRow, Player>>()
        // Sorting by position decides which of several same-named rows comes first: that row keeps
        // the plain name key, is registered for match lookup and is the only candidate for owner
        // linking.
        for (row in payload.standings.sortedBy { it.position }) {
            val duplicate = players.containsKey(row.playerName)
            // A repeated name gets its position appended, so a second Ana at position 5 becomes
            // player:Ana#5 and each standing row still gets its own ID.
            val key = if (duplicate) {
                "player:${row.playerName}#${row.position}"
            } else {
                "player:${row.playerName}"
            }
            // Linking needs both a claimed name and a viewer; if either is null, no row gets a
            // personID.
            val linkedOwner = if (
                !ownerLinked &&
                claimedName != null &&
                row.playerName == claimedName &&
                viewer != null
            ) {
                ownerLinked = true
                viewer
            } else {
                null
            }
            val player = Player(
                id = id(key),
                name = row.playerName,
                personID = linkedOwner,
            )
            // Only the first row for a name goes into the map, so names in matches always resolve
            // to that row's player and later duplicates keep zero wins, losses and ties.
            if (duplicate.not()) {
                players[row.playerName] = player
            }
            standingPlayers.add(row to player)
        }

        val lines = HashMap<String, Line>()

        // Adds one result to each player in a pair. A tie takes precedence over won, and a null
        // round number, which every non-regular match passes, leaves rounds untouched.
        fun count(
            pair: List<Player>,
            won: Boolean,
            tied: Boolean,
            roundNumber: Int?,
        ) {
            for (player in pair) {
                val line = lines.getOrPut(player.id) { Line() }
                when {
                    tied -> line.tied += 1
                    won -> line.won += 1
                    else -> line.lost += 1
                }
                if (roundNumber != null) {
                    line.rounds.add(roundNumber)
                }
            }
        }

        val regular = ArrayList<Pair<Int, Match>>()
        val playoffRows = ArrayList<PlayoffRow>()

        // Match IDs come from the position in payload.matches, so they stay stable only while the
        // list order is unchanged.
        payload.matches.forEachIndexed { index, raw ->
            val pair1 = raw.pair1Names.map { name -> player(name) }
            val pair2 = raw.pair2Names.map { name -> player(name) }
            // A match with an empty side is skipped entirely, neither tallied nor listed, although
            // names on the other side were already registered by player.
            if (pair1.isEmpty() || pair2.isEmpty()) return@forEachIndexed
            val round = raw.takeIf { it.phase == "regular" }?.roundNumber
            val score1 = raw.score1
            val score2 = raw.score2
            // An unscored match still appears in rounds or the bracket but adds nothing to the
            // tallies.
            if (score1 != null && score2 != null) {
                count(pair1, won = score1 > score2, tied = score1 == score2, roundNumber = round)
                count(pair2, won = score2 > score1, tied = score1 == score2, roundNumber = round)
            }
            if (raw.phase == "regular") {
                // Round keys are clamped to at least 1, so a missing or zero roundNumber puts the
                // match in round 1, while the tally above recorded the raw number.
                regular.add(
                    maxOf(raw.roundNumber ?: 1, 1) to
                        Match(id = id("match:$index"), pair1 = pair1, pair2 = pair2, scoresPair1 = score1, scoresPair2 = score2),
                )
            } else if (raw.phase == "playoff") {
                playoffRows.add(PlayoffRow(index = index, row = raw, pair1 = pair1, pair2 = pair2))
            }
        }

        // Wins, losses and ties come from the match tallies and points come straight from the
        // standing row; roundsPlayed counts distinct regular round numbers.
        val standings: List<Standing> = standingPlayers.map { (row, player) ->
            val line = lines[player.id] ?: Line()
            Standing(
                id = player.id,
                player = player,
                pointsFor = row.pointsFor,
                pointsAgainst = row.pointsAgainst,
                matchesWon = line.won,
                matchesLost = line.lost,
                matchesTied = line.tied,
                roundsPlayed = line.rounds.size,
            )
        }

        // Grouping by the clamped number and then sorting orders rounds ascending, whatever order
        // the matches arrive in.
        val roundsList = regular
            .groupBy({ it.first }, { it.second })
            .toSortedMap()
            .map { (number, matches) -> Round(id = id("round:$number"), number = number, matches = matches, 0) }

        // Falls back from the payload date to the claim time, then to the clock's current instant.
        val playedAt = SocialDates.parse(payload.tournament.playedAt) ?: claimedAt ?: clock.instant()
        val format = TournamentFormatID.fromRawValue(payload.tournament.format)
        // Unknown or unimplemented formats are stored as AMERICANO.
        val supported = if (format != null && format.isImplemented) format else TournamentFormatID.AMERICANO

        return TournamentRecord(
            id = recordId(token),
            dateEpochMillis = playedAt.toEpochMilli(),
            updatedAtEpochMillis = (claimedAt ?: playedAt).toEpochMilli(),
            title = payload.tournament.title,
            standings = standings,
            rounds = roundsList,
            format = supported,
            configuration = TournamentConfigurationSnapshot(configuredRoundCount = payload.tournament.roundCount, roundDurationSeconds = 0, scoreUnit = ScoreUnit.POINTS),
            playoff = playoff(playoffRows, ::id),
        )
    }

    /**
     * Returns null when there are no playoff rows or when no row has a recognised stage.
     */
    private fun playoff(rows: List<PlayoffRow>, id: (String) -> String): PlayoffBracket? {
        if (rows.isEmpty()) return null
        val teams = HashMap<String, PlayoffTeam>()

        // Teams are shared across matches by their sorted player IDs.
        fun team(players: List<Player>, seed: Int): PlayoffTeam {
            // Sorting the IDs makes the key independent of pair order, so the same two players
            // form one team, and its seed is fixed by the first match that creates it.
            val key = players.map { it.id }.sorted().joinToString(":")
            return teams.getOrPut(key) { PlayoffTeam(id = id("team:$key"), players = players, seed = seed) }
        }

        val matches = rows.mapNotNull { item ->
            val stage = item.row.playoffStage?.let { PlayoffRoundStage.fromRawValue(it) } ?: return@mapNotNull null
            // A null or negative slot becomes 0, and seeds follow from the slot: slot 1 gives
            // seeds 3 and 4.
            val slot = maxOf(item.row.slot ?: 0, 0)
            val team1 = team(item.pair1, slot * 2 + 1)
            val team2 = team(item.pair2, slot * 2 + 2)
            val score1 = item.row.score1
            val score2 = item.row.score2
            val winnerId = run {
                // No winner is recorded when either score is missing or the two scores are equal.
                if (score1 == null || score2 == null || score1 == score2) return@run null
                if (score1 > score2) team1.id else team2.id
            }
            PlayoffMatch(id = id("playoff:${item.index}"), team1 = team1, team2 = team2, score1 = score1, score2 = score2, round = stage, slot = slot, winnerTeamId = winnerId)
        }
        if (matches.isEmpty()) return null

        val stages = matches.map { it.round }.toSet()
        // The format follows the earliest stage present: any quarterfinal gives QUARTER_FINAL,
        // otherwise any semifinal gives SEMI_FINAL.
        val format = when {
            PlayoffRoundStage.QUARTERFINAL in stages -> PlayoffFormat.QUARTER_FINAL
            PlayoffRoundStage.SEMIFINAL in stages -> PlayoffFormat.SEMI_FINAL
            else -> PlayoffFormat.FINAL_ONLY
        }
        return PlayoffBracket(
            format = format,
            pairing = PlayoffPairingStrategy.TOP_DOWN,
            matches,
        )
    }

    /** History entry for a claimed guest result, recording where the claim came from. */
    fun entry(claim: GuestResultClaim, viewer: PersonID?): ReceivedTournamentHistoryEntry =
        ReceivedTournamentHistoryEntry(
            record = make(
                payload = claim.result,
                token = claim.shareToken,
                claimedName = claim.playerName,
                viewer = viewer,
                claimedAt = claim.claimedAt,
            ),
            guestClaim = GuestClaimOrigin(
                shareToken = uuidParam(claim.shareToken),
                playerName = claim.playerName,
                linkExpiresAtEpochMillis = claim.linkExpiresAt?.toEpochMilli(),
            ),
        )

    /**
     * Carries the match's index in payload.matches so its playoff ID stays tied to that position.
     */
    private class PlayoffRow(
        val index: Int,
        val row: GuestTournamentPayload.MatchRow,
        val pair1: List<Player>,
        val pair2: List<Player>,
    )

    /**
     * Per-player tally keyed by player ID; rounds is a set, so several matches in one round count
     * once.
     */
    private class Line {
        var won: Int = 0
        var lost: Int = 0
        var tied: Int = 0
        val rounds: MutableSet<Int> = mutableSetOf()
    }

    fun stableUuid(seed: String): String {
        // Takes the first 16 bytes of the SHA-256 digest of the seed, then sets the version nibble
        // to 8 and the RFC variant bits, so the result has UUID form.
        val bytes = MessageDigest.getInstance("SHA-256").digest(seed.encodeToByteArray()).copyOf(16)
        bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x80).toByte()
        bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte()
        // Formats the bytes as uppercase hex split 8-4-4-4-12.
        val hex = bytes.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
    }
}
