package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaRegistrationOpening
import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.ConvocatoriaSiteRule
import com.tellarex.core.backend.SeriesFollowPolicy
import com.tellarex.core.model.OnePadelDialect
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.temporal.ChronoField

/**
 * An edit of a convocatoria series.
 *
 * The draft holds each editable value as it was loaded next to its edited value, so only the
 * fields that were actually changed are reported as changed.
 */
data class ConvocatoriaSeriesDraft(
    val seriesTitle: String,
    val initialAlias: String,
    val alias: String,
    val initialRecurrence: OnePadelRecurrence,
    val recurrence: OnePadelRecurrence,
    val initialWeekday: DayOfWeek,
    val weekday: DayOfWeek,
    val initialTime: LocalTime,
    val time: LocalTime,
    val initialCapacity: Int,
    val capacity: Int,
    val initialOpening: ConvocatoriaRegistrationOpening?,
    val opening: ConvocatoriaRegistrationOpening?,
    val initialSite: ConvocatoriaSite,
    val site: ConvocatoriaSiteDraft,
    /** The moment of the edit; the sample start is taken from its date and zone. */
    val reference: ZonedDateTime,
    /** What the convocatoria carries on its own, against the series. */
    val keptOwn: List<ConvocatoriaOwnChange> = emptyList(),
    /** The follow policy the draft was loaded with, or `null` when none is offered. */
    val initialFollowPolicy: SeriesFollowPolicy? = null,
    val followPolicy: SeriesFollowPolicy = initialFollowPolicy ?: SeriesFollowPolicy.OPEN,
) {
    /** Whether the rhythm is pinned to a weekday: weekly or fortnightly. */
    val showsWeekday: Boolean get() = recurrence == OnePadelRecurrence.WEEKLY || recurrence == OnePadelRecurrence.FORTNIGHTLY

    /** The registration opening applies to anything but a one-off. */
    val showsOpening: Boolean get() = recurrence != OnePadelRecurrence.ONCE

    /**
     * A start of this rhythm at [time]: on [weekday] of the reference week when a weekday applies,
     * otherwise on the reference date.
     */
    val sampleStartsAt: Instant
        get() {
            // The date is the reference's own local date in its own zone, not a date converted to
            // another zone.
            val base = reference.toLocalDate()
            // DAY_OF_WEEK moves within the ISO week from Monday to Sunday, so the sample can fall
            // before the reference. For example, with a Wednesday reference, MONDAY lands two days
            // earlier and SUNDAY four days later.
            val date = if (showsWeekday) base.with(ChronoField.DAY_OF_WEEK, weekday.value.toLong()) else base
            // A local time that falls in a daylight-saving gap is pushed forward by the gap's
            // length. In an overlap, the earlier offset is used.
            return date.atTime(time).atZone(reference.zone).toInstant()
        }

    /** The name a convocatoria of this rhythm gets, computed from the sample start. */
    fun name(dialect: OnePadelDialect): String = ConvocatoriaNames.name(sampleStartsAt, recurrence, dialect, reference.zone)

    /** The weekday, when it is shown and was moved; otherwise `null`. */
    val changedWeekday: DayOfWeek? get() = weekday.takeIf { showsWeekday && it != initialWeekday }

    /** Whether the draft offers a follow policy at all. */
    val offersFollowPolicy: Boolean get() = initialFollowPolicy != null

    /** The chosen follow policy, when offered and changed; otherwise `null`. */
    val changedFollowPolicy: SeriesFollowPolicy? get() = followPolicy.takeIf { offersFollowPolicy && it != initialFollowPolicy }

    /** The site draft's problem, if any. */
    val problem: ConvocatoriaSiteRule? get() = site.problem

    /** Saving is possible only without a site problem. */
    val canSave: Boolean get() = problem == null

    /**
     * ONCE is not in this list, although showsOpening and sampleStartsAt still handle it.
     */
    companion object {
        /** The recurrences offered for a series. */
        val RECURRENCES: List<OnePadelRecurrence> =
            listOf(OnePadelRecurrence.WEEKLY, OnePadelRecurrence.FORTNIGHTLY, OnePadelRecurrence.MONTHLY)
    }
}
