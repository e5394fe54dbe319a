package com.tellarex.watchlink

/**
 * Pure open/close rules for follows held on the watch.
 */
object LiveFollowWindow {
    /**
     * 3 h is 10,800,000 ms, so a follow starting at 10:00 is offered from 07:00 through 18:00.
     */
    const val OPENS_BEFORE_MILLIS = 3L * 60 * 60 * 1000
    /**
     * Both ends are inclusive. The finished set must hold lowercased ids, because a mixed-case
     * entry never matches.
     */
    const val CLOSES_AFTER_MILLIS = 8L * 60 * 60 * 1000

    /** A null follow.startsAtEpochMillis never times out: such a follow is
        always open. */
    fun isOpen(follow: LiveWatchFollow, nowMillis: Long): Boolean =
        follow.startsAtEpochMillis == null || nowMillis <= follow.startsAtEpochMillis + CLOSES_AFTER_MILLIS

    /** The follow to offer: among follows with a known start whose lowercased
        occurrenceId is not in [finished], and which are inside the window
        (from OPENS_BEFORE_MILLIS before start until closed), the one with the
        earliest start; on ties the first in list order. */
    fun offer(follows: List<LiveWatchFollow>, nowMillis: Long, finished: Set<String>): LiveWatchFollow? =
        follows
            .filter { it.startsAtEpochMillis != null && it.occurrenceId.lowercase() !in finished }
            .filter { nowMillis >= it.startsAtEpochMillis!! - OPENS_BEFORE_MILLIS && isOpen(it, nowMillis) }
            .minByOrNull { it.startsAtEpochMillis!! }
}
