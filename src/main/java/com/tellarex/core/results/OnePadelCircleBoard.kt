package com.tellarex.core.results

import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.NameCollator

/**
 * The player's personal "top player" board. It ranks the players in the viewer's circle every
 * way the Top-player screen offers: by titles, by the head-to-head chart orders, by win rate,
 * average place, or most frequent partner.
 */
data class OnePadelCircleBoard(
    /** The records the board was built from. */
    val records: List<TournamentRecord>,
    /** The players in the circle. */
    val entries: List<OnePadelCircleEntry>,
) {
    /** The viewer's own card, if the circle has one. */
    val viewer: OnePadelCircleEntry? get() = entries.firstOrNull { it.isViewer }

    /** Everyone but the viewer. */
    val others: List<OnePadelCircleEntry> get() = entries.filterNot { it.isViewer }

    /** The board in the requested order, ready to list. */
    fun rows(
        sort: OnePadelCircleSort,
        collator: NameCollator = NameCollator.default,
    ): List<OnePadelCircleEntry> {
        // The name order is the last tie-break in every sort, so players who tie on everything
        // else still list in a fixed order under the given collator.
        val byName = Comparator<OnePadelCircleEntry> { a, b -> collator.compare(a.name, b.name) }
        return when (sort) {
            // Only players with at least one reta are listed, so a viewer with none has no
            // standing and can leave the podium shorter.
            OnePadelCircleSort.TITLES -> entries
                .filter { it.retas > 0 }
                .sortedWith(
                    compareByDescending<OnePadelCircleEntry> { it.titles }
                        // Lower average place first; a missing average sorts last.
                        .thenComparator { a, b ->
                            val (x, y) = a.averagePlace to b.averagePlace
                            when {
                                x != null && y != null -> x.compareTo(y)
                                x != null -> -1
                                y != null -> 1
                                else -> 0
                            }
                        }
                        .thenByDescending { it.retas }
                        .then(byName),
                )

            // The viewer is never ranked against themselves, and only people with at least one
            // shared match are listed.
            OnePadelCircleSort.BEST_PARTNER -> others
                .filter { it.withViewer.played > 0 }
                .sortedWith(relationOrder({ it.withViewer }, OnePadelMyGameCharts.rankedBefore))

            OnePadelCircleSort.TOUGHEST_RIVAL -> others
                .filter { it.againstViewer.played > 0 }
                .sortedWith(relationOrder({ it.againstViewer }, OnePadelMyGameCharts.rankedWorse))

            // Only players with a played match are listed, and equal rates go to whoever played
            // more.
            OnePadelCircleSort.WIN_RATE -> entries
                .filter { it.matches.played > 0 }
                .sortedWith(
                    compareByDescending<OnePadelCircleEntry> { it.winRate ?: 0.0 }
                        .thenByDescending { it.matches.played }
                        .then(byName),
                )

            OnePadelCircleSort.AVERAGE_PLACE -> entries
                .filter { it.averagePlace != null }
                .sortedWith(
                    compareBy<OnePadelCircleEntry> { it.averagePlace ?: Double.POSITIVE_INFINITY }
                        .thenByDescending { it.retas }
                        .then(byName),
                )

            // Nobody is filtered out here, and a missing last-played time sorts after any known
            // one.
            OnePadelCircleSort.MOST_FREQUENT -> others.sortedWith(
                compareByDescending<OnePadelCircleEntry> { it.retas }
                    .thenByDescending { it.lastPlayedEpochMillis ?: Long.MIN_VALUE }
                    .then(byName),
            )
        }
    }

    /** Where the viewer sits in the titles order, or null when the viewer is not listed there. */
    fun viewerStanding(collator: NameCollator = NameCollator.default): TournamentFinish? {
        val ranked = rows(OnePadelCircleSort.TITLES, collator)
        val index = ranked.indexOfFirst { it.isViewer }
        // The place is 1-based out of the listed count: the viewer third of seven gives
        // TournamentFinish(3, 7).
        return if (index < 0) null else TournamentFinish(index + 1, ranked.size)
    }

    /**
     * The top of the titles order — gold, silver, bronze for the heading — present only when the
     * leader has titles and the titles order lists at least two players.
     */
    fun podium(collator: NameCollator = NameCollator.default): List<OnePadelCircleEntry> {
        val ranked = rows(OnePadelCircleSort.TITLES, collator)
        // take(3) caps the podium at three, so a two-player list yields just gold and silver.
        return if ((ranked.firstOrNull()?.titles ?: 0) <= 0 || ranked.size < 2) emptyList() else ranked.take(3)
    }

    private companion object {
        /** Ranks a relation record against the shared head-to-head order without re-stating it. */
        fun relationOrder(
            relation: (OnePadelCircleEntry) -> OnePadelCircleRecord,
            order: Comparator<OnePadelMyGameCharts.PersonRecord>,
        ): Comparator<OnePadelCircleEntry> {
            // Each comparison rebuilds the record from the entry, so this board agrees with the
            // head-to-head charts' order.
            fun OnePadelCircleEntry.asRecord() = relation(this).let {
                OnePadelMyGameCharts.PersonRecord(personID, name, it.wins, it.losses, it.ties)
            }
            // Records with at least three shared matches rank ahead of the rest.
            return compareByDescending<OnePadelCircleEntry> { relation(it).played >= 3 }
                .then(Comparator { a, b -> order.compare(a.asRecord(), b.asRecord()) })
        }
    }
}
