/*
 * Builds the Circle in one pass over the viewer's records, keeping a mutable Tally for each person
 * id, then filters the tallies and turns them into sorted entries. Standings supply tournament
 * counts, titles, finishes, last-played and the display name. Match facts supply each
 * participant's own record and, only in matches where the viewer had a seat, their record with or
 * against the viewer. A person seen only in matches still gets a tally but is dropped before
 * output, and the viewer's row is never hidden.
 */
package com.tellarex.core.results

import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.PersonID
import com.tellarex.engine.Standing

/**
 * Folds the viewer's records into the [OnePadelCircleBoard]: every person
 * rostered in them, rolled up across tournaments by id.
 *
 * It derives everything from the same sources the dossier does
 * ([MatchFactExtractor] for the matches, [PlayerDossierBuilder] for
 * titles and finishes).
 */
object OnePadelCircleBoardBuilder {

    /** The records in viewer scope that the Circle is built from. */
    fun viewerRecords(viewer: PersonID, records: List<TournamentRecord>): List<TournamentRecord> =
        PlayerHistoryPresentation(viewer, records).records

    /**
     * Expects the list returned by viewerRecords; the default isHidden hides nobody.
     */
    fun board(
        viewer: PersonID,
        viewerRecords: List<TournamentRecord>,
        isHidden: (PersonID) -> Boolean = { _ -> false }
    ): OnePadelCircleBoard {
        val tallies = LinkedHashMap<PersonID, Tally>()

        viewerRecords.forEach { record ->
            // Finish — also the name register (the latest dated name wins).
            record.standings.forEach { standing: Standing ->
                val id = standing.player.personID ?: return@forEach
                val tally = tallies.getOrPut(id) { Tally() }
                tally.retas += 1
                if (PlayerDossierBuilder.isChampion(id, record)) tally.titles += 1
                PlayerDossierBuilder.finish(id, record)?.let {
                    tally.placeSum += it.place
                    tally.placeCount += 1
                }
                /**
                 * Last-played uses a strict greater-than, so on equal dates the first record met
                 * keeps lastRecordId; the name below uses greater-or-equal, so the later record in
                 * list order wins it.
                 */
                val recordtimestamp = record.dateEpochMillis
                if (tally.lastPlayed == null || recordtimestamp > tally.lastPlayed!!) {
                    tally.lastPlayed = recordtimestamp
                    tally.lastRecordId = record.id
                }
                /**
                 * Blank names are skipped and never overwrite a known one.
                 */
                val name = standing.player.name.trim()
                if (name.isNotEmpty() && (tally.name == null || recordtimestamp >= tally.name!!.first)) {
                    tally.name = recordtimestamp to name
                }
            }
            // Every decided match: each participant's own outcome, then the
            // viewer's outcome with partners and against rivals.
            MatchFactExtractor.facts(record).forEach { fact ->
                fact.side1.plus(fact.side2).forEach { participation ->
                    val id = participation.personID ?: return@forEach
                    // Participations without a decided outcome are skipped; a person counted here
                    // but absent from every standing has retas 0 and is removed below.
                    val outcome = fact.outcome(participation.participationID) ?: return@forEach
                    tallies.getOrPut(id) { Tally() }.matches[outcome.ordinal] += 1
                }
                // When the viewer had no seat, this skips the with/against counting for this fact
                // only and moves on to the next fact.
                val seat = fact.seat(viewer) ?: return@forEach
                seat.mySide.forEach {
                    // The return inside exits only this participant's lambda, so the viewer is
                    // left out of their own partner and rival counts.
                    it.personID?.let { personID ->
                        if (personID == viewer) return@forEach
                        tallies.getOrPut(personID) { Tally() }.with[seat.outcome.ordinal] += 1
                    }
                }
                seat.otherSide.forEach {
                    it.personID?.let { personID ->
                        if (personID == viewer) return@forEach
                        // Indexed by the viewer's seat outcome, so against-wins count matches the
                        // viewer won against this person.
                        tallies.getOrPut(personID) { Tally() }.against[seat.outcome.ordinal] += 1
                    }
                }
            }
        }

        // Keep people rostered in the viewer's records; hidden people drop
        // out, but the viewer always stays.
        val tap = LinkedHashMap<PersonID, Tally>()
        tallies.forEach { (personID, tally) ->
            if (tally.retas <= 0) return@forEach
            if (personID != viewer && isHidden(personID)) return@forEach
            tap[personID] = tally
        }

        // averagePlace is placeSum divided by placeCount, e.g. finishes 1 and 4 give 2.5; sorting
        // by the raw id makes the order independent of record order.
        val entries = tap.map { (personID, tally) ->
            OnePadelCircleEntry(
                personID = personID,
                name = tally.name?.second.orEmpty(),
                isViewer = personID == viewer,
                retas = tally.retas,
                titles = tally.titles,
                matches = OnePadelCircleRecord(
                    wins = tally.matches[MatchOutcome.WIN.ordinal],
                    ties = tally.matches[MatchOutcome.TIE.ordinal],
                    losses = tally.matches[MatchOutcome.LOSS.ordinal]
                ),
                averagePlace = tally.placeCount.takeIf { it > 0 }?.let { tally.placeSum.toDouble() / it },
                withViewer = OnePadelCircleRecord(
                    wins = tally.with[MatchOutcome.WIN.ordinal],
                    ties = tally.with[MatchOutcome.TIE.ordinal],
                    losses = tally.with[MatchOutcome.LOSS.ordinal]
                ),
                againstViewer = OnePadelCircleRecord(
                    wins = tally.against[MatchOutcome.WIN.ordinal],
                    ties = tally.against[MatchOutcome.TIE.ordinal],
                    losses = tally.against[MatchOutcome.LOSS.ordinal]
                ),
                lastPlayedEpochMillis = tally.lastPlayed,
                lastRecordId = tally.lastRecordId
            )
        }.sortedBy { it.personID.rawValue }

        return OnePadelCircleBoard(viewerRecords, entries)
    }

    private class Tally {
        var name: Pair<Long, String>? = null  // timestamp + name
        /**
         * Each array has three slots indexed by MatchOutcome ordinal and read back through WIN,
         * TIE and LOSS.
         */
        val matches: IntArray = IntArray(3)
        val with: IntArray = IntArray(3)
        val against: IntArray = IntArray(3)
        /**
         * Incremented once for every standing row carrying this id.
         */
        var retas: Int = 0
        var titles: Int = 0
        var placeSum: Int = 0
        var placeCount: Int = 0

        var lastRecordId: String? = null
        var lastPlayed: Long? = null

    }
}
