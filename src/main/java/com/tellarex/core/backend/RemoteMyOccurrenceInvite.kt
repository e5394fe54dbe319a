/*
 * Serializable invite to a single occurrence in which every field except occurrenceId may be
 * absent, with getters that derive usable values from the raw start string and the name list.
 */
package com.tellarex.core.backend

import java.time.Instant
import kotlinx.serialization.Serializable

/** Приглашение на конкретное событие серии. */
@Serializable
public data class RemoteMyOccurrenceInvite(
    val occurrenceId: String,
    val seriesId: String? = null,
    val shareToken: String? = null,
    val title: String? = null,
    val startsAt: String? = null,
    val timeZone: String? = null,
    val inviterNames: List<String>? = null,
) {
    /**
     * Computed on every read by passing the raw startsAt string to SocialDates.parse, so nothing
     * is cached.
     */
    public val startsAtInstant: Instant?
        get() = SocialDates.parse(startsAt)

    /**
     * Null becomes an empty list, and names are trimmed, blanks are dropped and duplicates are
     * removed in first-seen order, so [" Ann ", "", "Ann", "Bob"] gives [Ann, Bob].
     */
    public val inviters: List<String>
        get() = inviterNames.orEmpty()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
}
