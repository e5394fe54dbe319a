package com.tellarex.app.feature.convocatoria

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import android.content.Context
import android.content.res.Resources
import android.icu.text.ListFormatter
import android.text.format.DateFormat
import com.tellarex.app.R
import com.tellarex.app.ui.components.finishOrdinal
import com.tellarex.app.ui.text
import com.tellarex.core.backend.ConvocatoriaRegistrationOpening
import com.tellarex.core.backend.OnePadelUserFacingError
import com.tellarex.core.backend.ServerRule
import com.tellarex.core.backend.TournamentOccurrenceStatus
import com.tellarex.core.backend.UserFacingError
import com.tellarex.core.backend.UserFacingMessage
import com.tellarex.core.model.OnePadelDialect
import com.tellarex.core.series.ConvocatoriaCapacityMeter
import com.tellarex.core.series.ConvocatoriaCardModel
import com.tellarex.core.series.ConvocatoriaDates
import com.tellarex.core.series.ConvocatoriaError
import com.tellarex.core.series.ConvocatoriaOpening
import com.tellarex.core.series.ConvocatoriaOwnChange
import com.tellarex.core.series.ConvocatoriaOwnField
import com.tellarex.core.series.OnePadelRecurrence
import com.tellarex.core.series.weekday
import java.time.DayOfWeek
import java.time.Instant
import java.time.Month
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

@Composable
internal fun rememberConvocatoriaTexts(): ConvocatoriaTexts {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Keyed on context and configuration, so a locale or configuration change rebuilds the texts
    // instead of keeping stale strings.
    return remember(context, configuration) { ConvocatoriaTexts(context) }
}

/**
 * Every string this feature shows, in the user's language.
 */
class ConvocatoriaTexts(
    private val context: Context,
    val zone: ZoneId = ZoneId.systemDefault(),
) {
    /**
     * Resources and locale are read once, at construction. A language change needs a new instance
     * to show up.
     */
    private val resources: Resources = context.resources

    /** The primary language the system has the app in. */
    val locale: Locale = resources.configuration.locales[0]

    /** The dialect [locale] reads in. */
    val dialect: OnePadelDialect = OnePadelDialect.of(locale)

    /** Whether the app reads in Spanish. */
    val isSpanish: Boolean = locale.language == "es"
    /**
     * Decides throughout whether names and patterns come from the system or from the app's own
     * resources.
     */
    private val isCatalog = dialect.isCatalog

    /** Whether the time pattern carries no am/pm marker. */
    val uses24Hour: Boolean get() = !pattern(R.string.convocatoria_time_pattern, "jm").contains('a')

    /**
     * The system's best pattern for [skeleton] in [locale] for catalog dialects; the dictionary's
     * own pattern otherwise.
     */
    private fun pattern(id: Int, skeleton: String): String =
        if (isCatalog) DateFormat.getBestDateTimePattern(locale, skeleton) else string(id)

    /** Formats an instant, read in [zone], by [pattern]. */
    private fun format(id: Int, skeleton: String, instant: Instant): String =
        DateTimeFormatter.ofPattern(pattern(id, skeleton), locale).format(local(instant))

    /**
     * An abbreviation fitted to a calendar tile: dots stripped, upper-cased in [locale], and cut to
     * three letters when longer than four.
     */
    private fun tile(text: String): String {
        // Dots go before measuring the length, so "sept." counts as four letters and stays "SEPT".
        // A five-letter name such as "MIÉRC" is cut to "MIÉ".
        val upper = text.replace(".", "").uppercase(locale)
        return if (upper.length <= 4) upper else upper.take(3)
    }

    // ── Strings, plurals and joins ──────────────────────────────────────────────────────────────

    /** A string from the app's resources. `args` are formatted into it. */
    fun string(id: Int, vararg args: Any): String = resources.getString(id, *args)

    /** A plural phrase — "1 space left / 3 spaces left". `count` picks the form. */
    fun quantity(id: Int, count: Int, vararg args: Any): String =
        resources.getQuantityString(id, count, *args)

    private fun array(id: Int, index: Int): String {
        val names = resources.getStringArray(id)
        // Out-of-range indices clamp to the first or last entry instead of throwing. An empty
        // array throws, because coerceIn rejects a maximum below the minimum.
        return names[index.coerceIn(0, names.size - 1)]
    }

    /** Title-cases the first character only, never the whole phrase. */
    private fun capitalized(text: String): String =
        if (text.isNotEmpty()) text[0].titlecase(locale) + text.substring(1) else text

    /** The instant read in [zone]. */
    private fun local(instant: Instant) = instant.atZone(zone)

    /** The short weekday name for a calendar tile. */
    fun weekdayShort(weekday: Int): String =
        if (isCatalog) tile(systemWeekday(weekday, TextStyle.SHORT))
        else array(R.array.convocatoria_weekday_short, weekday - 1)

    /** The short month name for a calendar tile. */
    fun monthShort(month: Int): String =
        if (isCatalog) tile(systemMonth(month, TextStyle.SHORT))
        else array(R.array.convocatoria_month_short, month - 1)

    /** The system's weekday name; weekdays count from Sunday as 1. */
    private fun systemWeekday(weekday: Int, style: TextStyle): String =
        DayOfWeek.of((weekday.coerceIn(1, 7) + 5) % 7 + 1).getDisplayName(style, locale)

    /** The system's month name. */
    private fun systemMonth(month: Int, style: TextStyle): String =
        Month.of(month.coerceIn(1, 12)).getDisplayName(style, locale)

    // ── Time ────────────────────────────────────────────────────────────────────────────────────

    /** The time of day, by the time pattern. */
    fun time(instant: Instant): String =
        format(R.string.convocatoria_time_pattern, "jm", instant)

    /** The weekday and date, capitalized. */
    fun dayLine(instant: Instant): String =
        capitalized(todayLine(instant))

    /** The weekday and date, as the day pattern writes them. */
    fun todayLine(instant: Instant): String =
        format(R.string.convocatoria_day_pattern, "EEEEdMMMM", instant)

    /** The spoken date, capitalized. */
    fun spokenDate(instant: Instant): String =
        capitalized(format(R.string.convocatoria_spoken_date_pattern, "EEEEdMMMM", instant))

    /** The same date as [spokenDate], written inside a sentence, without the capital. */
    fun dateInSentence(instant: Instant): String =
        format(R.string.convocatoria_spoken_date_pattern, "EEEEdMMMM", instant)

    /** The short weekday followed by the day and short month. */
    fun shortDate(instant: Instant): String =
        "${openingDayShort(ConvocatoriaDates.weekday(instant, zone))} ${shortDayMonth(instant)}"

    /** The locale's own way of joining "a, b and c". */
    fun list(items: List<String>): String = ListFormatter.getInstance(locale).format(items)

    /** Who invited the viewer, one or many. */
    fun invitedBy(names: List<String>): String =
        string(
            if (names.size == 1) R.string.convocatoria_status_invited_by_one
            else R.string.convocatoria_status_invited_by_many,
            list(names),
        )

    /** Who invites the viewer, one or many. */
    fun invitesYou(names: List<String>): String =
        string(
            if (names.size == 1) R.string.convocatoria_invites_you_one
            else R.string.convocatoria_invites_you_many,
            list(names),
        )

    /**
     * A time as said aloud: the formatted time for catalog dialects, `h a` / `h:mm a` in English,
     * and [SpanishSpokenTime] in Spanish.
     */
    fun spokenTime(instant: Instant): String {
        // Read in zone first, so the minute check and the Spanish form see local wall-clock time,
        // not UTC.
        val moment = local(instant)
        // Catalog dialects go first, so a catalog locale whose language is Spanish still gets the
        // system pattern.
        if (isCatalog) return time(instant)
        if (!isSpanish) {
            // On the hour the minutes are dropped. 9:00 reads "9 AM" and 9:30 reads "9:30 AM".
            // Locale.US pins the marker to AM/PM whatever the device locale.
            val pattern = if (moment.minute == 0) "h a" else "h:mm a"
            return DateTimeFormatter.ofPattern(pattern, Locale.US).format(moment)
        }
        return SpanishSpokenTime.of(moment.hour, moment.minute)
    }

    /** A medium date with a short time, in the locale's own format. */
    fun mediumDateTime(instant: Instant): String =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(locale)
            .format(local(instant))

    // ── Dates ───────────────────────────────────────────────────────────────────────────────────

    /** The day and the short month. */
    fun shortDayMonth(instant: Instant): String =
        format(R.string.convocatoria_short_day_month_pattern, "dMMM", instant)

    /** An ordinal for [n]: 1 → "1st", 2 → "2nd". */
    fun ordinal(n: Int): String = finishOrdinal(n, isSpanish, locale)

    /**
     * taken and capacity fill the format in that order.
     */
    fun places(taken: Int, capacity: Int): String =
        // The plural form follows the capacity.
        quantity(R.plurals.convocatoria_places_of, capacity, taken, capacity)

    /**
     * Both the plural form and the number come from capacity.
     */
    fun places(capacity: Int): String = quantity(R.plurals.convocatoria_places, capacity, capacity)

    /**
     * Zero or a negative count gets its own string, so the plural never receives a count below
     * one.
     */
    fun freePlaces(free: Int): String =
        if (free <= 0) string(R.string.convocatoria_no_free_places)
        else quantity(R.plurals.convocatoria_free_places, free, free)

    /**
     * A plain string, not a plural: free first, then capacity.
     */
    fun freeOfTotal(free: Int, capacity: Int): String =
        string(R.string.convocatoria_free_of_total, free, capacity)

    /**
     * The capacity summed up — places, taken, left or full, and whether one is the viewer's —
     * joined with ` · `.
     */
    fun capacityCaption(model: ConvocatoriaCapacityMeter): String {
        // Parts keep this order: total places, taken, left or full, then the viewer's own place.
        val parts = mutableListOf<String>()
        parts += places(model.capacity)
        val taken = model.taken
        // Free places show only when taken is known, even if free itself is set.
        if (taken != null) {
            parts += quantity(R.plurals.convocatoria_taken, taken, taken)
            val free = model.free
            if (free != null) {
                // Zero free reads as the short full form, never a zero plural.
                parts += if (free == 0) string(R.string.convocatoria_full_short)
                else quantity(R.plurals.convocatoria_left, free, free)
            }
        }
        // Only whether viewerIndex is null matters here, not its value.
        if (model.viewerIndex != null) parts += string(R.string.convocatoria_one_is_yours)
        return parts.joinToString(" · ")
    }

    /** Who is going; empty when nobody is. */
    fun whoIsGoing(names: List<String>): String =
        if (names.isEmpty()) "" else string(R.string.convocatoria_who_is_going, list(names))

    /**
     * The when is exhaustive over the enum, so a new status fails to compile until it is given a
     * string.
     */
    fun status(status: ConvocatoriaCardModel.Status): String = string(
        when (status) {
            ConvocatoriaCardModel.Status.ORGANIZER -> R.string.convocatoria_status_organizer
            ConvocatoriaCardModel.Status.CONFIRMED -> R.string.convocatoria_status_confirmed
            ConvocatoriaCardModel.Status.REQUESTED -> R.string.convocatoria_status_requested
            ConvocatoriaCardModel.Status.WAITLISTED -> R.string.convocatoria_status_waitlisted
            ConvocatoriaCardModel.Status.FULL -> R.string.convocatoria_status_full
            ConvocatoriaCardModel.Status.OPEN -> R.string.convocatoria_status_open
            ConvocatoriaCardModel.Status.OPENS_LATER -> R.string.convocatoria_status_opens_later
            ConvocatoriaCardModel.Status.CANCELLED -> R.string.convocatoria_status_cancelled
            ConvocatoriaCardModel.Status.PLAYED -> R.string.convocatoria_status_played
        },
    )

    /** The name of an occurrence's status. */
    fun occurrenceStatus(status: TournamentOccurrenceStatus): String = string(
        when (status) {
            // An exhaustive mapping, so a new occurrence status needs its own string here.
            TournamentOccurrenceStatus.SCHEDULED -> R.string.convocatoria_occurrence_scheduled
            TournamentOccurrenceStatus.CANCELLED -> R.string.convocatoria_occurrence_cancelled
            TournamentOccurrenceStatus.COMPLETED -> R.string.convocatoria_occurrence_played
        },
    )

    /**
     * Who organizes, as said: the viewer unless [isMe] is false, then the first name when known,
     * else the anonymous form.
     */
    fun spokenOrganizer(isMe: Boolean?, firstName: String?): String = when {
        // A null isMe counts as the viewer organizing. Only an explicit false falls through to the
        // first name or the anonymous form.
        isMe != false -> string(R.string.convocatoria_spoken_you_organize)
        // An empty first name counts as unknown, like null.
        !firstName.isNullOrEmpty() -> string(R.string.convocatoria_spoken_organized_by, firstName)
        else -> string(R.string.convocatoria_spoken_organizer)
    }

    /**
     * A one-off has no repeat label, so the caller shows none.
     */
    fun repeatsShort(recurrence: OnePadelRecurrence): String? = when (recurrence) {
        OnePadelRecurrence.ONCE -> null
        OnePadelRecurrence.WEEKLY -> string(R.string.convocatoria_repeats_weekly)
        OnePadelRecurrence.FORTNIGHTLY -> string(R.string.convocatoria_repeats_fortnightly)
        OnePadelRecurrence.MONTHLY -> string(R.string.convocatoria_repeats_monthly)
    }

    /** The recurrence's own name — `"Semanal"` / `"Weekly"`. */
    fun recurrenceName(recurrence: OnePadelRecurrence): String = string(
        when (recurrence) {
            // ONCE has its own name here, unlike repeatsShort, which returns null for it.
            OnePadelRecurrence.ONCE -> R.string.convocatoria_recurrence_once
            OnePadelRecurrence.WEEKLY -> R.string.convocatoria_recurrence_weekly
            OnePadelRecurrence.FORTNIGHTLY -> R.string.convocatoria_recurrence_fortnightly
            OnePadelRecurrence.MONTHLY -> R.string.convocatoria_recurrence_monthly
        },
    )

    fun recurrenceShortName(recurrence: OnePadelRecurrence): String = string(
        when (recurrence) {
            OnePadelRecurrence.ONCE -> R.string.convocatoria_recurrence_short_once
            OnePadelRecurrence.WEEKLY -> R.string.convocatoria_recurrence_short_weekly
            OnePadelRecurrence.FORTNIGHTLY -> R.string.convocatoria_recurrence_short_fortnightly
            OnePadelRecurrence.MONTHLY -> R.string.convocatoria_recurrence_short_monthly
        },
    )

    /**
     * The repeat summary: weekday and time with the next date, or the single date when the
     * recurrence has no next one.
     */
    fun recurrenceSummary(recurrence: OnePadelRecurrence, startsAt: Instant): String {
        val weekday = openingWeekday(ConvocatoriaDates.weekday(startsAt, zone))
        val time = time(startsAt)
        // With no next date the summary falls back to the one-off form: weekday, day and short
        // month, then time.
        val next = recurrence.nextDate(startsAt, zone)
            ?: return string(R.string.convocatoria_recurrence_summary_once, weekday, shortDayMonth(startsAt), time)
        val nextDate = shortDayMonth(next)
        return when (recurrence) {
            // Monthly repeats pass the day of the month (for example 14) where the other summaries
            // pass the weekday name.
            OnePadelRecurrence.FORTNIGHTLY -> string(R.string.convocatoria_recurrence_summary_fortnightly, weekday, time, nextDate)
            // Monthly repeats on the day of the month.
            OnePadelRecurrence.MONTHLY -> string(R.string.convocatoria_recurrence_summary_monthly, local(startsAt).dayOfMonth, time, nextDate)
            else -> string(R.string.convocatoria_recurrence_summary_weekly, weekday, time, nextDate)
        }
    }

    /** The sentence under the repeat choice: a single occurrence, or when the next one comes. */
    fun recurrenceExplanation(recurrence: OnePadelRecurrence, startsAt: Instant, createsItself: Boolean): String {
        // With no next date the explanation states a single occurrence. common_term_one fills its
        // one argument.
        val next = recurrence.nextDate(startsAt, zone)
            ?: return string(R.string.convocatoria_recurrence_once_explanation, string(R.string.common_term_one))
        // createsItself picks the sentence saying the next date is created on its own. Otherwise
        // the next date is shown as a medium date with a short time.
        return if (createsItself) nextDateCreatesItself(next)
        else string(R.string.convocatoria_recurrence_next_explanation, mediumDateTime(next))
    }

    // ── The registration opening ────────────────────────────────────────────────────────────────
    private fun openingWeekday(weekday: Int): String =
        if (isCatalog) systemWeekday(weekday, java.time.format.TextStyle.FULL)
        else array(R.array.convocatoria_opening_weekday, weekday - 1)

    /**
     * Weekdays count from Sunday as 1, so the array index is weekday - 1. Sunday 1 reads entry 0
     * and Saturday 7 reads entry 6. The array must follow that Sunday-first order.
     */
    private fun openingWeekdayShort(weekday: Int): String =
        if (isCatalog) systemWeekday(weekday, java.time.format.TextStyle.SHORT)
        else array(R.array.convocatoria_opening_weekday_short, weekday - 1)

    /**
     * Months 1 to 12 read entries 0 to 11. Out-of-range months clamp to the first or last entry.
     */
    private fun openingMonth(month: Int): String =
        if (isCatalog) systemMonth(month, java.time.format.TextStyle.FULL)
        else array(R.array.convocatoria_opening_month, month - 1)

    /** The short month for the opening card. */
    private fun openingMonthShort(month: Int): String =
        if (isCatalog) systemMonth(month, java.time.format.TextStyle.SHORT)
        else array(R.array.convocatoria_opening_month_short, month - 1)

    /** A clock time: the time pattern for catalog dialects, `H:mm` in Spanish, `h:mm AM/PM` otherwise. */
    fun clockTime(hour: Int, minute: Int): String = if (isCatalog) {
        // A plain wall-clock time with no zone, since the hour and minute are already local.
        DateTimeFormatter.ofPattern(pattern(R.string.convocatoria_time_pattern, "jm"), locale)
            .format(java.time.LocalTime.of(hour, minute))
    } else if (isSpanish) "%d:%02d".format(hour, minute)
    else {
        // Maps the 24-hour clock onto 12 hours with no zero hour. 0 gives 12 AM, 12 gives 12 PM
        // and 13 gives 1 PM.
        val twelve = (hour % 12).let { if (it == 0) 12 else it }
        "%d:%02d %s".format(twelve, minute, if (hour < 12) "AM" else "PM")
    }

    /**
     * Hour exactly 1 takes its own resource so the phrase can agree with a singular hour. Every
     * other hour, 13 included, uses the general one.
     */
    private fun atTime(hour: Int, minute: Int): String =
        string(if (hour == 1) R.string.convocatoria_at_time_one else R.string.convocatoria_at_time, clockTime(hour, minute))

    /** The short weekday name. */
    fun openingDayShort(weekday: Int): String = openingWeekdayShort(weekday)

    /** The full weekday name. */
    fun weekdayName(weekday: Int): String = openingWeekday(weekday)

    fun openingDayLabel(option: ConvocatoriaOpening.DayOption): String {
        val weekday = openingWeekday(option.weekday)
        // 0 means the game day itself and 1 the day before. Any other count is passed into the
        // string as a number.
        return when (option.daysBefore) {
            0 -> string(R.string.convocatoria_opening_day_game_day, weekday)
            1 -> string(R.string.convocatoria_opening_day_one_before, weekday)
            else -> string(R.string.convocatoria_opening_day_days_before, weekday, option.daysBefore)
        }
    }

    /** The repeating opening's summary; null for a one-off. */
    fun openingSummary(opening: ConvocatoriaRegistrationOpening, recurrence: OnePadelRecurrence, gameWeekday: Int): String? {
        // The opening's weekday comes from the game's weekday, not from the opening itself, so it
        // follows the game when the game's day moves.
        val weekday = openingWeekday(opening.weekday(gameWeekday))
        val time = atTime(opening.hour, opening.minute)
        return when (recurrence) {
            OnePadelRecurrence.ONCE -> null
            OnePadelRecurrence.WEEKLY -> string(R.string.convocatoria_opening_summary_weekly, weekday, time)
            OnePadelRecurrence.FORTNIGHTLY -> string(R.string.convocatoria_opening_summary_fortnightly, weekday, time)
            // Monthly openings name no weekday, only how many days before the game they open.
            OnePadelRecurrence.MONTHLY -> when (opening.daysBefore) {
                0 -> string(R.string.convocatoria_opening_summary_monthly_same_day, time)
                1 -> string(R.string.convocatoria_opening_summary_monthly_one_day, time)
                else -> string(R.string.convocatoria_opening_summary_monthly_days, opening.daysBefore, time)
            }
        }
    }

    /** That the next date creates itself, with its weekday, day, month and time. */
    fun nextDateCreatesItself(next: Instant): String {
        val moment = local(next)
        return string(
            R.string.convocatoria_next_creates_itself,
            openingWeekday(ConvocatoriaDates.weekday(next, zone)),
            moment.dayOfMonth,
            openingMonth(moment.monthValue),
            atTime(moment.hour, moment.minute),
        )
    }

    /** The opening's day and its time, as two texts. */
    fun openingDetailParts(opensAt: Instant, now: Instant): Pair<String, String> {
        val moment = local(opensAt)
        val time = atTime(moment.hour, moment.minute)
        val weekday = openingWeekday(ConvocatoriaDates.weekday(opensAt, zone))
        // Distance is measured from now in zone. Today and tomorrow read as words, this week as
        // the weekday alone, and anything later as weekday, day and full month.
        val date = when (ConvocatoriaOpening.distance(opensAt, now, zone)) {
            ConvocatoriaOpening.Distance.TODAY -> string(R.string.convocatoria_opens_detail_today)
            ConvocatoriaOpening.Distance.TOMORROW -> string(R.string.convocatoria_opens_detail_tomorrow)
            ConvocatoriaOpening.Distance.THIS_WEEK -> string(R.string.convocatoria_opens_detail_weekday, weekday)
            ConvocatoriaOpening.Distance.LATER -> string(
                R.string.convocatoria_opens_detail_date,
                weekday,
                moment.dayOfMonth,
                openingMonth(moment.monthValue),
            )
        }
        // The first text is the day and the second is the time, preceded by the at-time phrase.
        return date to time
    }

    /** A countdown to the opening, or null when there is none. */
    fun openingCountdown(opensAt: Instant, now: Instant): String? =
        when (val countdown = ConvocatoriaOpening.countdown(opensAt, now)) {
            is ConvocatoriaOpening.Countdown.Minutes -> string(R.string.convocatoria_countdown_minutes, countdown.value)
            is ConvocatoriaOpening.Countdown.Hours -> string(R.string.convocatoria_countdown_hours, countdown.value)
            // No countdown yields no text, so the caller can hide the line.
            null -> null
        }

    /** The opening card's day and clock time. */
    fun opensStatus(opensAt: Instant, now: Instant): String {
        val moment = local(opensAt)
        val day = when (ConvocatoriaOpening.distance(opensAt, now, zone)) {
            ConvocatoriaOpening.Distance.TODAY -> string(R.string.convocatoria_opens_card_today)
            ConvocatoriaOpening.Distance.TOMORROW -> string(R.string.convocatoria_opens_card_tomorrow)
            // The card uses the short weekday and short month where the detail uses full names.
            ConvocatoriaOpening.Distance.THIS_WEEK -> openingWeekdayShort(ConvocatoriaDates.weekday(opensAt, zone))
            ConvocatoriaOpening.Distance.LATER -> string(
                R.string.convocatoria_opens_card_date,
                moment.dayOfMonth,
                openingMonthShort(moment.monthValue),
            )
        }
        // The card shows the bare clock time, not the at-time phrase used in the detail.
        return string(R.string.convocatoria_opens_card, day, clockTime(moment.hour, moment.minute))
    }

    /** How many people get notified; zero or less has its own string. */
    fun notifyPeople(count: Int): String =
        if (count <= 0) string(R.string.convocatoria_notify_nobody)
        else quantity(R.plurals.convocatoria_notify_people_count, count, count)

    /** A field's name. */
    fun ownField(field: ConvocatoriaOwnField): String = string(
        when (field) {
            ConvocatoriaOwnField.STARTS_AT -> R.string.convocatoria_own_field_starts_at
            ConvocatoriaOwnField.CAPACITY -> R.string.convocatoria_own_field_capacity
            ConvocatoriaOwnField.TITLE -> R.string.convocatoria_own_field_title
            ConvocatoriaOwnField.VENUE -> R.string.convocatoria_own_field_venue
            ConvocatoriaOwnField.NOTES -> R.string.convocatoria_own_field_notes
        },
    )

    /** The organizer's own change: the new date, if any, and the changed fields in parentheses. */
    fun ownChange(change: ConvocatoriaOwnChange): String {
        // Field names are joined in the order change.fields gives them.
        val fields = list(change.fields.map(::ownField))
        val day = change.startsAt?.let(::shortDate)
        return when {
            // An empty joined field list means no fields changed, so only the date shows. A change
            // without a date shows the fields alone, which may be empty.
            day != null && fields.isEmpty() -> day
            // Example: "Sat 14 Jun (Time, Venue)", with the field list inside parentheses.
            day != null -> "$day ($fields)"
            else -> fields
        }
    }

    /** The invite message: the title, the date and time when known, and the link on its own line. */
    fun inviteMessage(title: String, startsAt: Instant?, link: String): String {
        val lead = string(R.string.convocatoria_invite_message, title)
        // With no start the detail is the lead alone. Otherwise the day line and time follow a
        // middle dot.
        val detail = startsAt?.let { "$lead · ${dayLine(it)}, ${time(it)}" } ?: lead
        // The link always sits on its own line, after every other part.
        return "$detail\n$link"
    }

    // ── Errors ──────────────────────────────────────────────────────────────────────────────────

    /** A user-facing text for a feature error. */
    fun error(error: ConvocatoriaError): String = when (error) {
        // Each feature error has a fixed string. Only backend errors carry their own message.
        ConvocatoriaError.NotSignedIn -> string(R.string.convocatoria_error_not_signed_in)
        ConvocatoriaError.OccurrenceNotFound -> string(R.string.convocatoria_error_not_found)
        ConvocatoriaError.OpeningNotDeployed -> string(R.string.convocatoria_opening_not_deployed)
        ConvocatoriaError.SiteNotDeployed -> string(R.string.convocatoria_site_not_deployed)
        is ConvocatoriaError.Backend -> userFacing(error.message)
    }

    /** A server rule's message, falling back to the generic error. */
    fun rule(rule: ServerRule): String = userFacing(UserFacingMessage(OnePadelUserFacingError.rule(rule) ?: UserFacingError.GENERIC))

    /** A user-facing message in the app's language. */
    fun userFacing(message: UserFacingMessage): String = message.text(context)
}
