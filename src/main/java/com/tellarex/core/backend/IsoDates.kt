/*
 * Formats an Instant as a UTC ISO-8601 string, first truncating it to the precision its pattern
 * prints; both formatters pin Locale.ROOT and the UTC zone.
 */
package com.tellarex.core.backend

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Da formato ISO-8601 en UTC a instantes, al segundo o al milisegundo.
 */
internal object IsoDates {
    /**
     * The zone is required: an Instant cannot be formatted into date fields without one, and the
     * literal 'Z' is only correct because that zone is UTC.
     */
    private val secondsFormat: DateTimeFormatter = DateTimeFormatter
        .ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
        .withLocale(Locale.ROOT)
        .withZone(ZoneOffset.UTC)

    /**
     * SSS always prints three digits, so a whole second gives ".000" and a fraction of 0.123456789
     * s gives ".123".
     */
    private val millisFormat: DateTimeFormatter = DateTimeFormatter
        .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .withLocale(Locale.ROOT)
        .withZone(ZoneOffset.UTC)

    /** Al segundo. */
    fun seconds(instant: Instant): String = secondsFormat.format(instant.truncatedTo(ChronoUnit.SECONDS))

    /** Al milisegundo. */
    fun millis(instant: Instant): String = millisFormat.format(instant.truncatedTo(ChronoUnit.MILLIS))
}
