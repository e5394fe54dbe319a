package com.tellarex.core.series

import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.PersonID
import java.text.Collator
import java.time.Instant
import java.util.Locale

/**
 * A local, derived aggregate of the records in the ONE PADEL series: per-player
 * titles, seconds, thirds and retas.
 */
data class OnePadelSeriesLeaderboard(
    val rows: List<Row>,
    val retaCount: Int,
    val firstPlayedAt: Instant?,
) {
    data class Row(
        val personId: PersonID,
        val name: String,
        val titles: Int,
        val seconds: Int,
        val thirds: Int,
        val retas: Int,
    ) {
        val podiums: Int get() = titles + seconds + thirds
    }

    val isShown: Boolean get() = retaCount >= MINIMUM_RETAS && rows.isNotEmpty()

    /** Top rows, expanded to all on demand. */
    fun visibleRows(expanded: Boolean): List<Row> =
        if (expanded) rows else rows.take(COLLAPSED_ROWS)

    val isExpandable: Boolean get() = rows.size > COLLAPSED_ROWS

    companion object {
        /** Below this, the leaderboard is not shown. */
        const val MINIMUM_RETAS = 3

        /** Collapsed row count. Expandable to the full table. */
        const val COLLAPSED_ROWS = 5

        val EMPTY = OnePadelSeriesLeaderboard(emptyList(), 0, null)

        /**
         * Folds series records into per-player tallies. A "title" is a first-place
         * finish ([placementRank] == 1). Order: titles ↓, seconds ↓, thirds ↓,
         * retas ↓, accent-insensitive name, then id — a total order, so the board is
         * stable.
         */
        fun build(
            records: List<TournamentRecord>,
            placementRank: (PersonID, TournamentRecord) -> Int?,
            locale: Locale,
        ): OnePadelSeriesLeaderboard {
            // De-dupe by record id (case-insensitive), keeping the first occurrence.
            val unique = records
                .filter { it.standings.isNotEmpty() }
                .fold(mutableMapOf<String, TournamentRecord>()) { acc, record ->
                    acc.putIfAbsent(record.id.uppercase(), record)
                    // Empty records are filtered out first, so an empty duplicate can never shadow
                    // a populated one with the same id.
                    acc
                }
                .values
                .sortedBy { it.dateEpochMillis }

            class Tally(
                var name: String = "",
                var titles: Int = 0,
                var seconds: Int = 0,
                var thirds: Int = 0,
                var retas: Int = 0,
            )
            val tallies = LinkedHashMap<PersonID, Tally>()
            for (record in unique) {
                val seenThisRecord = HashSet<PersonID>()
                for (standing in record.standings) {
                    // Standings without a personID add to no row, but their record still counts
                    // toward retaCount.
                    val id = standing.player.personID ?: continue
                    // Without this, a player listed twice in one record would get two retas and
                    // possibly two placements.
                    if (!seenThisRecord.add(id)) continue // de-dupe a pid within one record
                    val tally = tallies.getOrPut(id) { Tally() }
                    // The freshest name wins as the records are walked oldest→newest.
                    tally.name = standing.player.name
                    // Every counted standing adds one reta whatever its placement, so retas is
                    // always at least podiums.
                    tally.retas += 1
                    // A null rank or one outside 1..3 counts only as a reta.
                    when (placementRank(id, record)) {
                        1 -> tally.titles += 1
                        2 -> tally.seconds += 1
                        3 -> tally.thirds += 1
                        else -> Unit // counted as a reta, no placement
                    }
                }
            }

            // PRIMARY strength ignores accents and case, so "José" and "jose" compare equal and
            // the id decides.
            val collator = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }
            val rows = tallies.map { (id, t) ->
                Row(id, t.name, t.titles, t.seconds, t.thirds, t.retas)
            }.sortedWith(
                compareByDescending<Row> { it.titles }
                    .thenByDescending { it.seconds }
                    .thenByDescending { it.thirds }
                    .thenByDescending { it.retas }
                    .thenComparator { a, b -> collator.compare(a.name, b.name) }
                    .thenBy { it.personId.rawValue.uppercase() }
            )

            // retaCount is the number of distinct non-empty records, not a per-player sum;
            // firstPlayedAt is the oldest date, or null when there are none.
            return OnePadelSeriesLeaderboard(
                rows = rows,
                retaCount = unique.size,
                firstPlayedAt = unique.firstOrNull()?.let { Instant.ofEpochMilli(it.dateEpochMillis) },
            )
        }
    }
}
