package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.RemoteMyManualEntry
import com.tellarex.core.backend.TournamentOccurrenceStatus
import com.tellarex.core.backend.canonicalUuid
import com.tellarex.core.json.InstantIsoSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A "Mi Inscripción" entry enriched with the tournament title, start, capacity,
 * site and occurrence status. Title, start and time zone default to the entry's own.
 */
@Serializable
data class ManualConvocatoria(
    val entry: RemoteMyManualEntry,
    val title: String? = entry.title,
    @Serializable(with = InstantIsoSerializer::class) val startsAt: Instant? = entry.startsAtInstant,
    val capacity: Int? = null,
    val site: ConvocatoriaSite? = null,
    val takenCount: Int? = null,
    val occurrenceStatus: TournamentOccurrenceStatus? = null,
    @Serializable(with = InstantIsoSerializer::class) val registrationOpensAt: Instant? = null,
    val timeZone: String? = entry.timeZone,
) {
    /**
     * Getters without a backing field, so these are not serialized and always follow the current
     * entry; the id goes through canonicalUuid on every read.
     */
    val occurrenceId: String? get() = entry.occurrenceId.canonicalUuid()
    val seriesId: String? get() = entry.seriesId.canonicalUuid()
    /**
     * Parsed from entry.scheduleRule on every access with no caching, so callers needing it
     * repeatedly should keep the result.
     */
    val recurrence: OnePadelRecurrence get() = OnePadelRecurrence.parse(entry.scheduleRule)
}
