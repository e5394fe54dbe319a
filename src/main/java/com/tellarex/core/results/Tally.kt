package com.tellarex.core.results

/**
 * Running match counts for one player.
 *
 * `last` holds the latest match date seen, and `name` the most recent non-empty name
 * together with its date; an empty name never replaces a stored one.
 */
internal class Tally {
    var matches = 0
    var wins = 0
    var losses = 0
    var ties = 0
    var last: Long? = null
    var name: Pair<Long, String>? = null
    val partnersSeen = mutableSetOf<String>()

    fun add(outcome: MatchOutcome, date: Long, otherName: String, partners: List<String>) {
        matches += 1
        when (outcome) {
            MatchOutcome.WIN -> wins += 1
            MatchOutcome.LOSS -> losses += 1
            MatchOutcome.TIE -> ties += 1
        }
        // The first call sets last. Later calls move it only to a strictly later date.
        last?.let { if (date > it) last = date } ?: run { last = date }
        // This is a set, so a partner repeated across matches is counted once.
        partnersSeen.addAll(partners)
        if (otherName.isNotEmpty()) {
            val current = name
            // Because of >=, a name at the same date as the stored one replaces it. A name with an
            // older date is ignored.
            if (current == null || date >= current.first) name = date to otherName
        }
    }
}
