package com.tellarex.core.series

import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.model.RetaName
import java.time.Instant
import java.time.ZoneId

/**
 * What to call a convocatoria, decided in one place: delegates to [RetaName] with the
 * start time as epoch milliseconds and the recurrence's repeat rule.
 */
object ConvocatoriaNames {

    /** The name derived from the date and the recurrence. */
    fun name(
        startsAt: Instant,
        recurrence: OnePadelRecurrence,
        dialect: OnePadelDialect,
        zone: ZoneId,
    ): String = RetaName.name(startsAt.toEpochMilli(), recurrence.repeats, dialect, zone)

    /** How `title` is shown for this date and recurrence. */
    fun display(
        title: String?,
        startsAt: Instant?,
        recurrence: OnePadelRecurrence,
        dialect: OnePadelDialect,
        zone: ZoneId,
    ): RetaName.Display = RetaName.display(title, startsAt?.toEpochMilli(), recurrence.repeats, dialect, zone)

    /** The value to store for the alias the organiser entered. See `RetaName.stored`. */
    fun stored(
        alias: String?,
        startsAt: Instant,
        recurrence: OnePadelRecurrence,
        dialect: OnePadelDialect,
        zone: ZoneId,
    ): String = RetaName.stored(alias, startsAt.toEpochMilli(), recurrence.repeats, dialect, zone)

    /**
     * The value `storedTitle` should become when its occurrence's date changes
     * (see `RetaName.retitled`).
     */
    fun retitled(
        storedTitle: String?,
        startsAt: Instant,
        recurrence: OnePadelRecurrence,
        dialect: OnePadelDialect,
        zone: ZoneId,
    ): String = RetaName.retitled(storedTitle, startsAt.toEpochMilli(), recurrence.repeats, dialect, zone)
}
