package com.tellarex.app.ui.format

import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import com.tellarex.core.model.OnePadelDialect
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** The device locale, re-read whenever the user switches language. */
@Composable
fun rememberLocale(): Locale = LocalConfiguration.current.locales[0]

/**
 * Only the language code is compared, so every Spanish region (es-ES, es-MX and so on) counts as
 * Spanish.
 */
@Composable
fun rememberIsSpanish(): Boolean = rememberLocale().language == "es"

/** The user's [OnePadelDialect], re-read whenever the device language changes. */
@Composable
fun rememberDialect(): OnePadelDialect = OnePadelDialect.of(rememberLocale())

/** True when the dialect of [locale] is a catalog dialect. */
fun isCatalogLocale(locale: Locale): Boolean =
    OnePadelDialect.of(locale).isCatalog

/** [number] followed by the catalog ordinal suffix, or null when the dialect has none. */
fun catalogOrdinal(number: Int, locale: Locale): String? =
    catalogOrdinalSuffix(number, locale)?.let { "$number$it" }

/** The catalog ordinal suffix for [number] in the dialect of [locale], or null when there is none. */
fun catalogOrdinalSuffix(number: Int, locale: Locale): String? =
    OnePadelDialect.of(locale).ordinalSuffix(number)

/**
 * A short, locale-formatted date ("May 26" / "26 may"), adding the year only when [epochMillis]
 * falls outside the current year.
 *
 * @param nowEpochMillis "now", compared against [epochMillis] in [zone].
 */
fun shortDate(
    epochMillis: Long,
    locale: Locale,
    nowEpochMillis: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    // Both instants use the same zone, so the year check follows the user's calendar. 23:30 UTC on
    // 31 December is already next year in a UTC+1 zone.
    val date = Instant.ofEpochMilli(epochMillis).atZone(zone)
    val currentYear = Instant.ofEpochMilli(nowEpochMillis).atZone(zone).year
    // These are skeletons, not final patterns. The locale decides field order and punctuation.
    val pattern = if (date.year == currentYear) "d MMM" else "d MMM y"
    return date.format(pattern(pattern, locale))
}

/** A locale-formatted long date ("26 May 2026" / "May 26, 2026"). */
fun longDate(epochMillis: Long, locale: Locale, zone: ZoneId = ZoneId.systemDefault()): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
        .withLocale(locale)
        .format(Instant.ofEpochMilli(epochMillis).atZone(zone))

/** A short, locale-formatted day-month ("26 may" / "May 26"). */
fun abbreviatedDayMonth(epochMillis: Long, locale: Locale, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(epochMillis).atZone(zone).format(pattern("d MMM", locale))

/** A short, locale-formatted month-year ("may. de 2026" / "May 2026"). */
fun monthYear(epochMillis: Long, locale: Locale, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(epochMillis).atZone(zone).format(pattern("MMM yyyy", locale))

/** A locale-formatted day with the full month name ("26 de mayo" / "May 26"). */
fun dayMonth(epochMillis: Long, locale: Locale, zone: ZoneId = ZoneId.systemDefault()): String =
    Instant.ofEpochMilli(epochMillis).atZone(zone).format(pattern("MMMM d", locale))

/**
 * getBestDateTimePattern reorders the skeleton for the locale, so "d MMM" becomes "MMM d" in
 * en-US. Field order in a skeleton therefore never changes the output order.
 */
private fun pattern(skeleton: String, locale: Locale) = DateTimeFormatter.ofPattern(
    DateFormat.getBestDateTimePattern(locale, skeleton),
    locale,
)
