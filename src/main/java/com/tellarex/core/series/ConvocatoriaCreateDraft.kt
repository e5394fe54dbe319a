package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaRegistrationOpening
import com.tellarex.core.model.OnePadelDialect
import java.time.Instant
import java.time.ZoneId

/**
 * The draft filled in to schedule a series: an optional free-text [alias], the first date, the
 * capacity, the recurrence, the site and an optional sign-up [opening].
 */
data class ConvocatoriaCreateDraft(
    /** The free-text series name; may be empty. */
    val alias: String = "",
    val startsAt: Instant,
    val capacity: Int = 8,
    val recurrence: OnePadelRecurrence = OnePadelRecurrence.DEFAULT,
    val site: ConvocatoriaSiteDraft = ConvocatoriaSiteDraft(),
    /** The sign-up window; only used by recurring series. */
    val opening: ConvocatoriaRegistrationOpening? = null,
) {
    /** The draft can be created once the site has no problem. */
    val canCreate: Boolean
        get() = site.problem == null

    /** The sign-up window, or null for a one-off date. */
    val effectiveOpening: ConvocatoriaRegistrationOpening?
        get() = if (recurrence == OnePadelRecurrence.ONCE) null else opening

    /**
     * True only for a recurring series with an opening set; a one-off date always gives false.
     */
    val nextDateCreatesItself: Boolean
        get() = effectiveOpening != null

    /** The convocatoria's generated name. */
    fun name(dialect: OnePadelDialect, zone: ZoneId): String =
        ConvocatoriaNames.name(startsAt, recurrence, dialect, zone)

    /** The name to store, built from the alias and the generated name. */
    fun storedTitle(dialect: OnePadelDialect, zone: ZoneId): String =
        ConvocatoriaNames.stored(alias, startsAt, recurrence, dialect, zone)

    /** The next occurrence after the series start. */
    fun nextDate(zone: ZoneId): Instant? =
        recurrence.nextDate(startsAt, zone)

    companion object {
        // Only the start date is worked out, from now in the given zone; alias, capacity 8,
        // recurrence, site and opening keep their defaults.
        fun initial(now: Instant, zone: ZoneId): ConvocatoriaCreateDraft =
            ConvocatoriaCreateDraft(
                startsAt = ConvocatoriaDates.defaultStart(now, zone),
            )
    }
}
