/*
 * Turns one player's tournament history into chart data: daily sessions, a running win-loss
 * balance, weekday and format breakdowns, consistency panels per period, partner and rival records
 * with accolades, and per-tournament trajectory pages. Most functions walk history.records and use
 * the private outcomes helper to read the player's results for one tournament from history.facts.
 * sessions feeds weekdayMap and is meant to feed cumulative, and nextUnlock reruns sessions,
 * weekdayMap and averagePositionByFormat to pick the chart still locked. The object keeps no
 * mutable state between calls.
 */
package com.tellarex.core.results

import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.NameCollator
import com.tellarex.engine.PersonID
import com.tellarex.engine.TournamentFormatID

object OnePadelMyGameCharts {
    /**
     * highlightRecords drops partners and rivals with fewer shared matches than this, so accolades
     * are only chosen among people met often enough.
     */
    const val MINIMUM_MATCHES_PER_PERSON = 3

    /**
     * Best-first order by balance, then win rate, then matches played, then name; for example 4-1
     * and 5-2 both have balance 3, and 4-1 ranks first on its 0.8 win rate.
     */
    val rankedBefore: Comparator<PersonRecord> = compareByDescending<PersonRecord> { it.balance }
        .thenByDescending { it.winRate }
        .thenByDescending { it.played }
        .thenBy { it.name }

    /**
     * Worst-first order by lowest balance, then lowest win rate; later ties still prefer more
     * matches and then the name ascending, so this is not the exact reverse of rankedBefore.
     */
    val rankedWorse: Comparator<PersonRecord> = compareBy<PersonRecord> { it.balance }
        .thenBy { it.winRate }
        .thenByDescending { it.played }
        .thenBy { it.name }

    data class Highlights(
        val rivals: List<PersonRecord>,
        val partners: List<PersonRecord>,
    )

    data class PersonRecord(
        val personID: PersonID?,
        val name: String,
        val wins: Int,
        val losses: Int,
        val ties: Int,
    ) {
        /**
         * Key used in the Accolades maps; without a personID the display name is used, so two
         * unidentified people with the same name share one key.
         */
        val id: String
            get() = personID?.rawValue ?: name
        val played: Int
            get() = wins + losses + ties
        val balance: Int
            get() = wins - losses
        /**
         * A record with nothing played gets 0.0 instead of dividing by zero.
         */
        internal val winRate: Double
            get() = if (played > 0) wins.toDouble() / played.toDouble() else 0.0
    }

    enum class Accolade {
        BEST_PARTNER,
        WORST_PARTNER,
        NEMESIS,
        FAVOURITE_RIVAL,
        ;

        val isFavorable: Boolean
            get() = this == BEST_PARTNER || this == FAVOURITE_RIVAL
    }

    data class Accolades(
        val partners: Map<String, Accolade> = emptyMap(),
        val rivals: Map<String, Accolade> = emptyMap(),
    )

    fun sessions(
        history: PlayerHistoryPresentation,
        calendar: ResultsCalendar,
    ): List<Session> {
        /**
         * Insertion-ordered map from start of day to counts, one slot per outcome ordinal, filled
         * by the outcomes helper.
         */
        val touched = linkedMapOf<Long, IntArray>()
        for (record in history.records) {
            val buckets = touched.getOrPut(calendar.startOfDay(record.dateEpochMillis)) { IntArray(3) }
            for (outcome in outcomes(history, record)) buckets[outcome.ordinal] += 1
        }
        /**
         * Days where the player has no recorded outcome are dropped, and the rest are sorted by
         * day rather than relying on the order of history.records.
         */
        return touched.map { (day, buckets) ->
            Session(day, buckets[MatchOutcome.WIN.ordinal], buckets[MatchOutcome.LOSS.ordinal], buckets[MatchOutcome.TIE.ordinal])
        }.filter { it.played > 0 }.sortedBy { it.dateEpochMillis }
    }

    data class Session(
        val dateEpochMillis: Long,
        val wins: Int,
        val losses: Int,
        val ties: Int,
    ) {
        val balance: Int
            get() = wins - losses
        val played: Int
            get() = wins + losses + ties
    }

    data class CumulativePoint(
        val dateEpochMillis: Long,
        val total: Int,
    )

    /**
     * Running sum of session balances in input order, so pass date-sorted sessions; balances +2,
     * -1 and +3 give totals 2, 1 and 4.
     */
    fun cumulative(sessions: List<Session>): List<CumulativePoint> {
        var total = 0
        return sessions.map { session ->
            total += session.balance
            CumulativePoint(session.dateEpochMillis, total)
        }
    }

    data class WeekdayBucket(
        val weekday: Int,
        val wins: Int,
        val losses: Int,
        val ties: Int,
    ) {
        val played: Int
            get() = wins + losses + ties
        val winRate: Double
            get() = if (played > 0) wins.toDouble() / played.toDouble() else 0.0
    }

    // Available only with more than four sessions spread over at least four distinct weekdays.
    fun weekdayMap(history: PlayerHistoryPresentation, calendar: ResultsCalendar): List<WeekdayBucket>? {
        val sessions = sessions(history, calendar)
        if (sessions.size <= 4) return null
        val distinctWeekdays = sessions.map { calendar.weekday(it.dateEpochMillis) }.toSet()
        if (distinctWeekdays.size < 4) return null
        // Sessions are grouped by weekday number and summed, so only weekdays with at least one
        // session get a bucket.
        val grouped = linkedMapOf<Int, MutableList<Session>>()
        for (session in sessions) grouped.getOrPut(calendar.weekday(session.dateEpochMillis)) { mutableListOf() }.add(session)
        return grouped.map { (weekday, days) ->
            WeekdayBucket(weekday, days.sumOf { it.wins }, days.sumOf { it.losses }, days.sumOf { it.ties })
        }.sortedBy { it.weekday }
    }

    data class FormatStanding(
        val format: TournamentFormatID,
        val averagePosition: Double,
        val tournaments: Int,
    )

    fun averagePositionByFormat(history: PlayerHistoryPresentation): List<FormatStanding>? {
        val placements = linkedMapOf<TournamentFormatID, MutableList<Int>>()
        for (record in history.records) {
            // Placement is the zero-based index in standings plus one; tournaments whose standings
            // lack the player add nothing.
            val place = record.standings.indexOfFirst { it.player.personID == history.personID }
            if (place >= 0) placements.getOrPut(record.format) { mutableListOf() }.add(place + 1)
        }
        /**
         * Returns null unless placements span at least three distinct formats; the result is
         * sorted so the lowest (best) average position comes first.
         */
        if (placements.size < 3 || placements.values.sumOf { it.size } < 3) return null
        return placements.map { (format, positions) ->
            FormatStanding(format, positions.average(), positions.size)
        }.sortedBy { it.averagePosition }
    }

    fun accolades(
        partners: List<PersonRecord>,
        rivals: List<PersonRecord>,
    ): Accolades {
        val partnerMarks = mutableMapOf<String, Accolade>()
        val rivalMarks = mutableMapOf<String, Accolade>()
        // Each mark comes from the first entry of a sort, and the sign checks mean a single
        // partner with balance +2 is marked best but never also worst; a balance of 0 earns no
        // mark.
        partners.sortedWith(rankedBefore).firstOrNull()?.let { best ->
            if (best.balance > 0) partnerMarks[best.id] = Accolade.BEST_PARTNER
        }
        partners.sortedWith(rankedWorse).firstOrNull()?.let { worst ->
            if (worst.balance < 0) partnerMarks[worst.id] = Accolade.WORST_PARTNER
        }
        rivals.sortedWith(rankedBefore).firstOrNull()?.let { dominated ->
            if (dominated.balance > 0) rivalMarks[dominated.id] = Accolade.FAVOURITE_RIVAL
        }
        rivals.sortedWith(rankedWorse).firstOrNull()?.let { dominant ->
            if (dominant.balance < 0) rivalMarks[dominant.id] = Accolade.NEMESIS
        }
        return Accolades(partnerMarks, rivalMarks)
    }

    /**
     * Rivals are filtered on meetings and partners on matches, each needing at least the minimum
     * before becoming a PersonRecord.
     */
    fun highlightRecords(rivals: List<OnePadelRival>, partners: List<OnePadelPartner>): Highlights =
        Highlights(
            rivals = rivals
                .filter { it.meetings >= MINIMUM_MATCHES_PER_PERSON }
                .map { PersonRecord(it.personID, it.displayName, it.wins, it.losses, it.ties) },
            partners = partners
                .filter { it.matches >= MINIMUM_MATCHES_PER_PERSON }
                .map { PersonRecord(it.personID, it.displayName, it.wins, it.losses, it.ties) },
        )

    enum class Granularity { DAY, WEEK, MONTH }

    // Longer date spans are bucketed by week or month instead of by day.
    fun granularity(history: PlayerHistoryPresentation, calendar: ResultsCalendar): Granularity {
        // Without a date range the chart falls back to daily buckets.
        val range = history.dateRange ?: return Granularity.DAY
        val span = calendar.daysBetween(range.first, range.last)
        // A span of 35 days stays DAY, 36 to 270 gives WEEK, and 271 or more gives MONTH.
        return when {
            span <= 35 -> Granularity.DAY
            span <= 270 -> Granularity.WEEK
            else -> Granularity.MONTH
        }
    }

    data class PeriodPanel(
        val startEpochMillis: Long,
        val played: Int,
        val winRate: Double,
    )

    data class Consistency(
        val granularity: Granularity,
        val panels: List<PeriodPanel>,
    )

    fun consistency(history: PlayerHistoryPresentation, calendar: ResultsCalendar): Consistency {
        val granularity = granularity(history, calendar)
        val totals = linkedMapOf<Long, IntArray>()
        for (record in history.records) {
            val bucket = when (granularity) {
                Granularity.DAY -> calendar.startOfDay(record.dateEpochMillis)
                Granularity.WEEK -> calendar.startOfWeek(record.dateEpochMillis)
                Granularity.MONTH -> calendar.startOfMonth(record.dateEpochMillis)
            }
            // Slot 0 counts matches and slot 1 counts wins; losses and ties only raise the played
            // count.
            val counts = totals.getOrPut(bucket) { IntArray(2) }
            for (outcome in outcomes(history, record)) {
                counts[0] += 1
                if (outcome == MatchOutcome.WIN) counts[1] += 1
            }
        }
        /**
         * Periods with no matches are filtered out first, so the win rate never divides by zero; 3
         * wins in 4 matches gives 0.75.
         */
        return Consistency(
            granularity = granularity,
            panels = totals
                .filter { it.value[0] > 0 }
                .map { (bucket, counts) ->
                    PeriodPanel(bucket, counts[0], counts[1].toDouble() / counts[0].toDouble())
                }
                .sortedBy { it.startEpochMillis },
        )
    }

    // The next chart still locked: weekday breakdown first, then format standings.
    enum class LockedChart { WEEKDAY, FORMATS }

    fun nextUnlock(history: PlayerHistoryPresentation, calendar: ResultsCalendar): LockedChart? {
        // Null is returned both when there are no sessions at all and, further down, when both
        // charts are already available.
        if (sessions(history, calendar).isEmpty()) return null
        if (weekdayMap(history, calendar) == null) return LockedChart.WEEKDAY
        if (averagePositionByFormat(history) == null) return LockedChart.FORMATS
        return null
    }

    data class TrajectoryPage(
        val record: TournamentRecord,
        val trajectory: OnePadelTournamentTrajectory,
    ) {
        val id: String
            get() = record.id
    }

    /**
     * Records are sorted by date, and a record is skipped when the viewer cannot be found in it or
     * its trajectory is null or empty.
     */
    fun trajectoryPages(
        records: List<TournamentRecord>,
        viewerPersonID: PersonID?,
        collator: NameCollator = NameCollator.Companion.default,
    ): List<TrajectoryPage> = records
        .sortedBy { it.dateEpochMillis }
        .mapNotNull { record ->
            val viewer = OnePadelTrajectoryBuilder.viewerPlayer(record, viewerPersonID) ?: return@mapNotNull null
            val trajectory = OnePadelTrajectoryBuilder.build(record, viewer.id, collator)
                ?.takeUnless { it.isEmpty }
                ?: return@mapNotNull null
            TrajectoryPage(record, trajectory)
        }

    /**
     * Only facts for this tournament count, and a fact without a seat for the player contributes
     * no outcome.
     */
    private fun outcomes(history: PlayerHistoryPresentation, record: TournamentRecord): List<MatchOutcome> {
        return history.facts
            .filter { it.tournamentID == record.id }
            .mapNotNull { it.seat(history.personID)?.outcome }
    }
}
