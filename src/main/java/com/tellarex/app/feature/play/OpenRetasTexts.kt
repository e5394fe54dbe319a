/*
 * Builds the user-facing texts for open retas on top of ConvocatoriaTexts. Most values format a
 * string resource with the shared term word, singular or plural, with its first letter capitalized
 * in the texts locale where needed. All distance texts share the private kilometers formatter, and
 * farMessage and unknownMessage assemble whole sentences from several resources. The values are
 * getters, so they are looked up again on every read instead of being cached.
 */
package com.tellarex.app.feature.play

import androidx.annotation.StringRes
import com.tellarex.app.R
import com.tellarex.app.feature.convocatoria.ConvocatoriaTexts
import com.tellarex.core.series.OpenRetaTrip
import com.tellarex.core.series.OpenRetasPeriod

class OpenRetasTexts(private val texts: ConvocatoriaTexts) {
    private val term: String get() = texts.string(R.string.common_term_one)
    private val terms: String get() = texts.string(R.string.common_term_many)
    private val termsCapitalized
        get() = terms.replaceFirstChar { it.titlecase(texts.locale) }
    private val termCapitalized
        get() = term.replaceFirstChar { it.titlecase(texts.locale) }

    /**
     * Spreads the varargs through so every format argument reaches the underlying resource lookup.
     */
    fun string(@StringRes id: Int, vararg args: Any): String = texts.string(id, *args)

    val sectionTitle get() = string(R.string.open_retas_section_title, termsCapitalized)
    val title get() = string(R.string.open_retas_title, termsCapitalized)
    val detailTitle get() = string(R.string.open_reta_detail_title, termCapitalized)
    val empty get() = string(R.string.open_retas_empty, terms)
    fun near(name: String) = string(R.string.open_retas_near, name)

    /**
     * The when covers every period and has no else branch, so a new period value must get its own
     * resource here before this compiles.
     */
    fun period(period: OpenRetasPeriod) = when (period) {
        OpenRetasPeriod.TODAY -> R.string.open_retas_period_today
        OpenRetasPeriod.WEEK -> R.string.open_retas_period_week
        OpenRetasPeriod.MONTH -> R.string.open_retas_period_month
    }.let(::string)

    val placePrompt get() = string(R.string.open_retas_place_prompt, terms)
    val placePromptDenied get() = string(R.string.open_retas_place_prompt_denied, terms)

    fun distance(kilometers: Double, approximate: Boolean = false) =
        string(
            if (approximate) R.string.open_reta_distance_approx else R.string.open_reta_distance,
            kilometers(kilometers, approximate),
        )

    fun trip(trip: OpenRetaTrip) = distance(trip.kilometers, trip.approximate)

    /**
     * A null origin switches to the "from you" resources, and approximate trips pick the
     * approximate variants. The venue prefix is optional, and the sentence always ends with a
     * period.
     */
    fun farMessage(venue: String?, trip: OpenRetaTrip, origin: String?): String {
        val distance = kilometers(trip.kilometers, trip.approximate)
        val from = if (origin == null) {
            string(
                if (trip.approximate) R.string.open_reta_km_from_you_approx else R.string.open_reta_km_from_you,
                distance,
            )
        } else {
            string(
                if (trip.approximate) R.string.open_reta_km_from_approx else R.string.open_reta_km_from,
                distance,
                origin,
            )
        }
        return buildString {
            venue?.let { append(string(R.string.open_reta_far_at, it)) }
            append(from)
            append(".")
        }
    }

    fun unknownMessage(place: String?, hasOrigin: Boolean): String = buildString {
        // Trailing whitespace is trimmed and exactly one space is added back, so the place prefix
        // and the reason are separated by a single space.
        place?.let { append(string(R.string.open_reta_unknown_at, it).trimEnd()).append(" ") }
        append(
            string(
                if (hasOrigin) R.string.open_reta_unknown_no_coordinates
                else R.string.open_reta_unknown_no_origin,
            ),
        )
    }

    val youOrganize get() = string(R.string.open_reta_you_organize, term)
    /**
     * The count is passed twice: once to choose the plural form and once as a format argument.
     */
    fun hiddenNote(count: Int) = texts.quantity(R.plurals.open_reta_hidden_note, count, count, term)
    fun missingPlayers(count: Int) = texts.quantity(R.plurals.open_reta_missing_players, count, count)
    fun placesCount(taken: Int, capacity: Int) =
        string(R.string.open_reta_places_count, taken, capacity)
    /**
     * These hints embed title, so they get the capitalized plural term as well.
     */
    val announceHint get() = string(R.string.open_reta_announce_hint, title)
    val announcedDate get() = string(R.string.open_reta_announced_date, title)
    val announcedSeries get() = string(R.string.open_reta_announced_series, title)
    val needsVenueHint get() = string(R.string.open_reta_needs_venue_hint, term)

    /**
     * For example, 3.456 km that is not approximate gives "3.5" with the locale's decimal
     * separator, 12.6 gives "13", and an approximate 0.3 rounds to 0 but is raised to "1".
     */
    private fun kilometers(value: Double, approximate: Boolean): String =
        if (value < 10.0 && !approximate) {
            String.format(texts.locale, "%.1f", value)
        } else {
            maxOf(1, Math.round(value).toInt()).toString()
        }
}

/**
 * Wraps the receiver so callers can write texts.openRetas().
 */
fun ConvocatoriaTexts.openRetas(): OpenRetasTexts = OpenRetasTexts(this)
