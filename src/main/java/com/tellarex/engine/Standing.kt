/*
 * Holds one player's standings tallies, derives point difference, matches played and a
 * bonus-inclusive total from them, and orders rows by total, difference, wins, then collated name.
 */
package com.tellarex.engine

/**
 * Standings row with optional bonuses.
 */
data class Standing(
    val id: String = newIdentifier(),
    val player: Player,
    val pointsFor: Int = 0,
    val pointsAgainst: Int = 0,
    val matchesWon: Int = 0,
    val matchesLost: Int = 0,
    val matchesTied: Int = 0,
    val roundsPlayed: Int = 0,
    val bonusPoints: Int = 0,
    val bonusBreakdown: Map<String, Int>? = null,
) {
    val pointDiff: Int get() = pointsFor - pointsAgainst
    val matchesPlayed: Int get() = matchesWon + matchesLost + matchesTied
    /**
     * Bonuses add to the total but not to the difference; for example, 30 for, 25 against and 5
     * bonus give a total of 35 and a difference of 5.
     */
    val totalPoints: Int get() = pointsFor + bonusPoints

    companion object {
        /** Default standings sort: totalPoints desc → pointDiff desc → matchesWon desc → name asc. */
        fun defaultOrder(collator: NameCollator): Comparator<Standing> = Comparator { a, b ->
            if (a.totalPoints != b.totalPoints) return@Comparator b.totalPoints.compareTo(a.totalPoints)
            // Each tie-break compares b against a, so larger values sort first.
            if (a.pointDiff != b.pointDiff) return@Comparator b.pointDiff.compareTo(a.pointDiff)
            if (a.matchesWon != b.matchesWon) return@Comparator b.matchesWon.compareTo(a.matchesWon)
            // Rows equal on every numeric key fall back to the injected collator's name order.
            collator.compare(a.player.name, b.player.name)
        }
    }
}

fun List<Standing>.sortedByDefaultOrder(collator: NameCollator): List<Standing> =
    sortedWith(Standing.defaultOrder(collator))
