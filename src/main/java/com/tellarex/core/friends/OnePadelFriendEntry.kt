package com.tellarex.core.friends

import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.results.OnePadelCircleEntry
import com.tellarex.engine.PersonID

/** A Friends list entry. */
data class OnePadelFriendEntry(
    val personId: PersonID,
    val name: String,
    val hasAccount: Boolean,
    /** Play stats, or null. */
    val circle: OnePadelCircleEntry?,
    val lastRecord: TournamentRecord?,
    /** When the friend was added, in epoch ms. */
    val addedAtEpochMillis: Long?,
) {
    /**
     * A friend with no circle stats counts as zero retas.
     */
    val retas: Int get() = circle?.retas ?: 0
    /**
     * A missing time counts as Long.MIN_VALUE, so added at 1000 and never played gives 1000.
     */
    val recencyEpochMillis: Long
        get() = maxOf(circle?.lastPlayedEpochMillis ?: Long.MIN_VALUE, addedAtEpochMillis ?: Long.MIN_VALUE)
}
