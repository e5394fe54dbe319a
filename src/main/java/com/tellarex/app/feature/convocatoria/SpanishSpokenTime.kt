package com.tellarex.app.feature.convocatoria

/**
 * La hora como se dice en castellano:
 *
 *   "9 y media de la noche"  ·  "8 y media de la mañana"
 *
 * «y cuarto» y «y media» sólo a y cuarto y a la media en punto; el resto de minutos
 * se dicen tal cual.
 */
internal object SpanishSpokenTime {
    fun of(hour: Int, minute: Int): String {
        // Hours 0 and 12 map to 12, never 0.
        val h12 = when (hour % 12) { 0 -> 12; else -> hour % 12 }
        // Example: 21:30 gives "9 y media de la noche"; minute 0 adds nothing.
        val part = when (minute) { 0 -> ""; 15 -> " y cuarto"; 30 -> " y media"; else -> " y $minute" }
        val period = when {
            hour == 0 -> "de la noche"
            hour in 1..5 -> "de la madrugada"
            hour in 6..11 -> "de la mañana"
            hour == 12 -> "del mediodía"
            hour in 13..19 -> "de la tarde"
            else -> "de la noche"
        }
        return "$h12$part $period"
    }
}
