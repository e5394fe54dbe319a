package com.tellarex.engine

/**
 * The ordered list of criteria the walker compares before the alphabetical
 * tail.
 */
class StandingsTiebreakOrder(criteria: List<StandingsCriterion>) {

    /**
     * Each criterion appears exactly once, so inputs differing only by duplicates or omissions
     * build equal orders.
     */
    val criteria: List<StandingsCriterion> = normalize(criteria)

    /** Strict ordering predicate: true if [lhs] ranks before [rhs]. */
    fun isOrderedBefore(lhs: Standing, rhs: Standing, collator: NameCollator): Boolean {
        for (criterion in criteria) {
            val lv = criterion.value(lhs)
            val rv = criterion.value(rhs)
            // A larger value ranks first; DIFF 5 comes before DIFF -2.
            if (lv != rv) return lv > rv
        }
        // Equal names give false both ways, leaving such standings unordered.
        return collator.compare(lhs.player.name, rhs.player.name) < 0
    }

    /**
     * Adapt this order into a [Comparator] over [Standing]: higher criterion
     * values first, then names via the caller-supplied collator.
     */
    fun comparator(collator: NameCollator): Comparator<Standing> =
        Comparator { a, b ->
            for (criterion in criteria) {
                val av = criterion.value(a)
                val bv = criterion.value(b)
                // Must rank the same way as isOrderedBefore, or sorts and comparisons disagree.
                if (av != bv) return@Comparator bv.compareTo(av)
            }
            collator.compare(a.player.name, b.player.name)
        }

    // List-based identity (order is meaningful), so equal criteria compare equal.
    override fun equals(other: Any?): Boolean =
        other is StandingsTiebreakOrder && other.criteria == criteria

    override fun hashCode(): Int = criteria.hashCode()

    override fun toString(): String =
        "StandingsTiebreakOrder(${criteria.joinToString { it.rawValue }})"

    companion object {
        /**
         * Not declaration order: DIFF is checked before WINS.
         */
        val DEFAULT: StandingsTiebreakOrder = StandingsTiebreakOrder(
            listOf(StandingsCriterion.POINTS, StandingsCriterion.DIFF, StandingsCriterion.WINS)
        )

        // Drops duplicates and appends any missing criteria in declaration order.
        private fun normalize(input: List<StandingsCriterion>): List<StandingsCriterion> {
            val seen = linkedSetOf<StandingsCriterion>()
            input.forEach { seen.add(it) }
            // A set keeps the first position of each entry, so [WINS, WINS] becomes [WINS, POINTS,
            // DIFF].
            StandingsCriterion.entries.forEach { seen.add(it) }
            return seen.toList()
        }
    }
}
