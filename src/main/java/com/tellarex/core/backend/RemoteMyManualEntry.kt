/*
 * Carries one backend manual-entry record through kotlinx serialization, with computed accessors
 * for the parsed start time and a normalized organizer name.
 */
package com.tellarex.core.backend

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class RemoteMyManualEntry(
    val entryId: String,
    val occurrenceId: String,
    val seriesId: String? = null,
    val startsAt: String? = null,
    val title: String? = null,
    val scheduleRule: String? = null,
    val timeZone: String? = null,
    val organizerName: String? = null,
    val shareToken: String? = null
) {
    /**
     * Recomputed via SocialDates.parse on every read; having no backing field, it is not
     * serialized.
     */
    val startsAtInstant: Instant? get() = SocialDates.parse(startsAt)
    /**
     * Trimmed, and blank becomes null: " Club " gives "Club", "   " gives null.
     */
    val organizer: String? get() = organizerName?.trim()?.takeIf { it.isNotEmpty() }
}
