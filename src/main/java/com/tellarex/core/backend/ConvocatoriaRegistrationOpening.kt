/*
 * Describes when registration for a convocatoria opens, as whole days before plus a time of day.
 * `of` checks the ranges and returns null when any value falls outside them, `parse` reads an
 * `HH:mm` string and hands it to `of`, and `timeParameter` writes hour and minute back out as
 * two-digit `HH:mm`.
 */
package com.tellarex.core.backend

import java.util.Locale

/**
 * Apertura de inscripciones de una convocatoria.
 *
 * `daysBefore` enteros en 0...6, `hour` en 0...23 y `minute` en 0...59;
 * la hora se expresa como `HH:mm`.
 */
data class ConvocatoriaRegistrationOpening(
    val daysBefore: Int,
    val hour: Int,
    val minute: Int,
) {
    /**
     * Locale.ROOT keeps the digits ASCII whatever the device locale; hour 7, minute 5 gives
     * "07:05".
     */
    val timeParameter: String
        get() = String.format(Locale.ROOT, "%02d:%02d", hour, minute)

    companion object {
        const val MAX_DAYS_BEFORE = 6

        fun of(daysBefore: Int, hour: Int, minute: Int): ConvocatoriaRegistrationOpening? =
            if (daysBefore in 0..MAX_DAYS_BEFORE &&
                hour in 0..23 &&
                minute in 0..59
            ) {
                ConvocatoriaRegistrationOpening(
                    daysBefore = daysBefore,
                    hour = hour,
                    minute = minute,
                )
            } else {
                null
            }

        fun parse(daysBefore: Int?, time: String?): ConvocatoriaRegistrationOpening? {
            if (daysBefore == null || time == null) return null
            // Only the first two pieces are read, so "9:05:30" becomes hour 9, minute 5; a piece
            // that is not a number is dropped, so "9:xx" leaves one piece and is rejected below.
            val parts = time.split(":").take(2).mapNotNull { it.toIntOrNull() }
            if (parts.size != 2) return null
            return of(daysBefore, parts[0], parts[1])
        }
    }
}
