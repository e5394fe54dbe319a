package com.tellarex.core.results

import com.tellarex.core.model.PlayoffRoundStage
import com.tellarex.core.model.PlayoffTeam
import com.tellarex.core.model.ScoreUnit
import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.KOCChampionRule
import com.tellarex.engine.PersonID
import com.tellarex.engine.Standing
import com.tellarex.engine.TournamentFormatID

/**
 * Builds a [PlayerDossier] from raw [TournamentRecord]s. Stateless.
 */
object PlayerDossierBuilder {

    // ── Public surface ──────────────────────────────────────────────────────────────────────────

    /** Builds the dossier of [personID]. Only records where [personID] took part are counted. */
    fun build(personID: PersonID, records: List<TournamentRecord>): PlayerDossier {
        var totalSessionsPlayed = 0
        var totalTitles = 0
        var totalPodiums = 0
        var totalWins = 0
        var totalLosses = 0
        var totalTies = 0
        // Separate totals per ScoreUnit — never mixed across different units.
        val pointTotals = LinkedHashMap<ScoreUnit, ScoreUnitTotals>()
        // This is a set, so a record id repeated in the input is reported once.
        val unavailableIds = mutableSetOf<String>()
        // (date, player name) of the most recent session; the name shown in the dossier.
        var mostRecent: Pair<Long, String?>? = null
        // (date, record id) of the oldest session played.
        var oldestSession: Pair<Long, String>? = null
        // (date, record id) of the oldest session won as champion.
        var firstTitle: Pair<Long, String>? = null

        for (record in records) {
            // Only the first standing row of the person is used. Records without one are skipped
            // entirely and count nowhere.
            val standing = record.standings.firstOrNull { it.player.personID == personID } ?: continue
            totalSessionsPlayed++
            var setsFor = 0
            var setsAgainst = 0
            for (f in MatchFactExtractor.facts(record)) {
                val seat = f.seat(personID) ?: continue
                when (seat.outcome) {
                    MatchOutcome.WIN -> totalWins++
                    MatchOutcome.LOSS -> totalLosses++
                    MatchOutcome.TIE -> totalTies++
                }
                setsFor += seat.scoreMine
                setsAgainst += seat.scoreTheirs
            }
            // Accumulate into the ScoreUnit-keyed bucket; never mix units.
            val unitKey = record.configuration?.scoreUnit ?: ScoreUnit.UNKNOWN
            // Matches with an unknown unit still count toward wins, losses and ties, but not
            // toward any point total.
            if (unitKey != ScoreUnit.UNKNOWN) {
                val totals = pointTotals[unitKey] ?: ScoreUnitTotals(0, 0)
                pointTotals[unitKey] =
                    ScoreUnitTotals(totals.pointsFor + setsFor, totals.pointsAgainst + setsAgainst)
            }
            val placement = resolvePlacement(personID, standing, record)
            if (placement.isChampion) {
                totalTitles++
            }
            if (placement.isPodium) {
                totalPodiums++
            }
            // Collect records where champion/podium is indeterminate.
            if (!placement.isAvailable) {
                unavailableIds.add(record.id)
            }
            val date = record.dateEpochMillis
            // The strict comparison keeps the earliest record in list order when dates are equal,
            // and so does the oldest-session check below.
            if (mostRecent == null || date > mostRecent.first) {
                mostRecent = date to standing.player.name
            }
            if (oldestSession == null || date < oldestSession.first) {
                oldestSession = date to record.id
            }
            // Track the earliest session where the player was confirmed champion.
            if (placement.isChampion && (firstTitle == null || date < firstTitle.first)) {
                firstTitle = date to record.id
            }
        }

        // This is empty only when the person took part in no record.
        val mostRecentName = mostRecent?.second ?: ""

        val streak = currentStreak(personID, records)

        val availability = if (unavailableIds.isEmpty()) {
            DossierCompetitiveResultsAvailability.Available
        } else {
            DossierCompetitiveResultsAvailability.PartiallyUnavailable(unavailableIds)
        }

        val milestones = buildList<DossierMilestone> {
            oldestSession?.let { add(DossierMilestone.FirstSessionPlayed(it.first, it.second)) }
            firstTitle?.let { add(DossierMilestone.FirstTitle(it.first, it.second)) }
        }

        return PlayerDossier(
            personID,
            mostRecentName,
            totalSessionsPlayed,
            totalTitles,
            totalPodiums,
            totalWins,
            totalLosses,
            totalTies,
            pointTotals,
            availability,
            streak,
            milestones,
        )
    }

    /**
     * The `TournamentFinish` for this member in one session, or `null` when no position can be
     * resolved. The cohort is the number of placings, fixed couples or standings, and never
     * smaller than the position itself.
     */
    fun finish(personID: PersonID, record: TournamentRecord): TournamentFinish? {
        val standing = record.standings.firstOrNull { it.player.personID == personID } ?: return null
        val position = rankOfCompetitor(standing, record) ?: return null
        val cohort = when {
            // This uses the same source as rankOfCompetitor, so position and cohort count the same
            // kind of entry.
            record.championIDs != null -> record.placings.size
            record.formatDescriptor.hasFixedPairs -> fixedPairKeys(record).values.toSet().size
            else -> record.standings.size
        }
        // Example: position 4 with only 3 counted couples reports a cohort of 4, never 3.
        return TournamentFinish(place = position, of = maxOf(cohort, position))
    }

    /** True when [personID] was confirmed champion in [record]. */
    fun isChampion(personID: PersonID, record: TournamentRecord): Boolean {
        val standing =
            record.standings.firstOrNull { it.player.personID == personID } ?: return false
        return resolvePlacement(personID, standing, record).isChampion
    }

    /**
     * Podium placement (1, 2 or 3) of [personID] in [record], or null when it is below the podium
     * or cannot be determined. Without a playoff, the standings rank is returned.
     */
    fun placementRank(personID: PersonID, record: TournamentRecord): Int? {
        val standing =
            record.standings.firstOrNull { it.player.personID == personID } ?: return null
        val playoff = record.playoff
        if (playoff == null) {
            // A KOC table without a known champion ranks nobody.
            if (!knowsKOCChampion(record)) return null
            // The rank can be greater than 3 here, unlike the playoff branch.
            return rankOfCompetitor(standing, record)
        }
        val champion = playoff.champion
        val final = playoff.matches(PlayoffRoundStage.FINAL).firstOrNull()
        // An incomplete or malformed playoff yields null here, just as it yields unavailable in
        // resolvePlacement.
        if (playoff.isComplete && champion != null && final != null) {
            if (has(champion, personID)) return 1

            // Final loser → 2nd place.
            val finalLoser = if (champion.id == final.team1.id) final.team2 else final.team1
            if (has(finalLoser, personID)) return 2

            // Semifinal loser → 3rd place.
            val sfMatches = playoff.matches(PlayoffRoundStage.SEMIFINAL)
            for (sf in sfMatches) {
                // A semifinal without a recorded winner names no third place.
                val winner = sf.winnerTeamId ?: continue
                val sfLoser = if (winner == sf.team1.id) sf.team2 else sf.team1
                if (has(sfLoser, personID)) return 3
            }
        }
        return null
    }

    // ── Private helpers ─────────────────────────────────────────────────────────────────────────

    private val unavailable = Placement(
        isChampion = false,
        isPodium = false,
        isAvailable = false,
    )

    private fun resolvePlacement(
        personID: PersonID,
        standing: Standing,
        record: TournamentRecord,
    ): Placement {
        val playoff = record.playoff
        if (playoff == null) {
            // A KOC table without a known champion gives no placement.
            if (!knowsKOCChampion(record)) return unavailable
            // A competitor who cannot be ranked gives an unavailable placement, not a non-podium
            // one.
            val rank = rankOfCompetitor(standing, record) ?: return unavailable
            return Placement(
                isChampion = rank == 1,
                isPodium = rank <= 3,
                isAvailable = true,
            )
        }

        val champion = playoff.champion
        val final = playoff.matches(PlayoffRoundStage.FINAL).firstOrNull()

        // Podium is unavailable when the playoff is incomplete or malformed.
        if (!playoff.isComplete || champion == null || final == null) {
            return unavailable
        }

        // Podium = champions, the final loser and the semifinal losers.
        val finalLoser = if (champion.id == final.team1.id) final.team2 else final.team1
        // Players without a personID can never match, so they are left out of the podium set.
        val podium = (champion.players + finalLoser.players).mapNotNull { it.personID }.toMutableSet()
        val sfMatches = playoff.matches(PlayoffRoundStage.SEMIFINAL)
        for (sf in sfMatches) {
            // A semifinal without a winner adds nobody to the podium but does not make the
            // placement unavailable.
            val winner = sf.winnerTeamId ?: continue
            val sfLoser = if (winner == sf.team1.id) sf.team2 else sf.team1
            podium.addAll(sfLoser.players.mapNotNull { it.personID })
        }

        return Placement(
            isChampion = has(champion, personID),
            isPodium = podium.contains(personID),
            isAvailable = true,
        )
    }

    /**
     * False only for a KOC record without declared champions whose rule is not
     * STANDINGS_LEADER; then the standings don't tell who won.
     */
    private fun knowsKOCChampion(record: TournamentRecord): Boolean {
        // Non-KOC formats and records with declared champions always count as known.
        if (!isKOC(record.format) || record.championIDs != null) return true
        return record.configuration?.kocChampionRule == KOCChampionRule.STANDINGS_LEADER
    }

    private fun isKOC(format: TournamentFormatID): Boolean =
        format == TournamentFormatID.KING_OF_THE_COURT ||
            format == TournamentFormatID.QUEUE_KING_OF_COURT

    private fun has(team: PlayoffTeam, personID: PersonID) =
        team.players.any { it.personID == personID }

    private data class Placement(
        val isChampion: Boolean,
        val isPodium: Boolean,
        val isAvailable: Boolean,
    )

    /**
     * 1-based position of the competitor of [standing] in [record], or null when it cannot be
     * resolved. Declared placings take precedence; fixed-pair formats rank couples, not rows.
     */
    private fun rankOfCompetitor(standing: Standing, record: TournamentRecord): Int? {
        // Declared placings are authoritative; entries of one placing share the position.
        if (record.championIDs != null) {
            // placings is ordered best first and each entry is a group, so tied entries share
            // index + 1 as their position.
            val rank = record.placings.indexOfFirst { placing -> placing.any { it.id == standing.id } }
            if (rank < 0) return null
            return rank + 1
        }

        val teamRank = record.standings.indexOfFirst { it.id == standing.id }
        if (teamRank < 0) return null
        // Individual format: the row IS the member — no couple to resolve.
        if (!record.formatDescriptor.hasFixedPairs) return teamRank + 1

        // Fixed-pair sessions: each standing row maps to its couple; the rank is the number of
        // distinct couples up to and including the target couple.
        val couplesByParticipant = fixedPairKeys(record)
        /**
         * Without a two-person couple of its own the target has no couple rank.
         */
        val targetCouple = couplesByParticipant[standing.player.id]?.takeIf { it.size == 2 }
            ?: return null

        // Any row without a resolvable couple makes the whole order unusable.
        val placings = mutableSetOf<Set<String>>()
        for (s in record.standings) {
            val currentCouple = couplesByParticipant[s.player.id]?.takeIf { it.size == 2 } ?: return null
            // add() is true only the first time a couple is seen, so the result counts distinct
            // couples. Example: rows A, B (couple X) then C, D (couple Y) give C rank 2, not 3.
            if (placings.add(currentCouple) && currentCouple == targetCouple) return placings.size
        }
        return null
    }

    /**
     * Couple keys observed directly in match rosters, by participation id. Participants seen
     * in more than one couple, or on sides that are not two distinct players, are dropped
     * together with their couples.
     */
    private fun fixedPairKeys(record: TournamentRecord): Map<String, Set<String>> {
        val byParticipation = mutableMapOf<String, Set<String>>()
        val disqualified = mutableSetOf<String>()
        for (fact in MatchFactExtractor.facts(record)) {
            for (side in listOf(fact.side1, fact.side2)) {
                val ids = side.map { it.participationID }.toSet()
                if (side.size == 2 && ids.size == 2) {
                    for (id in ids) {
                        val existing = byParticipation[id]
                        // The same couple seen again in a later match is accepted, because set
                        // equality ignores roster order. A different couple for this id
                        // disqualifies it.
                        if (existing == null || existing == ids) {
                            byParticipation[id] = ids
                        } else {
                            disqualified.add(id)
                        }
                    }
                } else {
                    // A side that is not exactly two distinct players disqualifies every id on it,
                    // so singles or duplicated rosters never form couples.
                    disqualified.addAll(ids)
                }
            }
        }
        // A participant is kept only if no member of its couple was disqualified, so one bad
        // roster drops the partner as well. Example: if B later appears with C, both A and B lose
        // the couple {A, B}.
        return byParticipation.filterValues { couple -> couple.none { it in disqualified } }
    }

    /**
     * Current streak over all matches of [personID]: positive for consecutive wins, negative for
     * consecutive losses, ended by a tie.
     */
    private fun currentStreak(personID: PersonID, records: List<TournamentRecord>): Int {
        data class Entry(val dateEpoch: Long, val sequence: Int, val outcome: MatchOutcome)
        val entries = mutableListOf<Entry>()
        for (record in records) {
            val facts = MatchFactExtractor.facts(record)
            for (f in facts) {
                val seat = f.seat(personID) ?: continue
                entries.add(Entry(record.dateEpochMillis, f.sequence, seat.outcome))
            }
        }
        // Sort by date, then sequence, and walk from the most recent match.
        val sorted = entries.sortedWith(compareBy({ it.dateEpoch }, { it.sequence }))
            .asReversed()
        var streak = 0
        for (e in sorted) {
            when (e.outcome) {
                MatchOutcome.WIN -> {
                    // A win after a losing run ends the walk. Example, newest first: W, W, L gives
                    // 2, and L, L, L, W gives -3.
                    if (streak >= 0) streak++ else return streak
                }
                MatchOutcome.LOSS -> {
                    if (streak <= 0) streak-- else return streak
                }
                MatchOutcome.TIE -> {
                    // Tie breaks the streak without sign.
                    return streak
                }
            }
        }
        // This is reached when every match extended the run, or when there are no matches, which
        // gives 0.
        return streak
    }
}
