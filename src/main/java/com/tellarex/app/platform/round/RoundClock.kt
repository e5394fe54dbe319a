package com.tellarex.app.platform.round

/**
 * Formatting of the round time remaining.
 */
object RoundClock {

    /** MM:ss, clamped at zero for an overdrawn time budget. */
    fun mmss(seconds: Int): String {
        val value = seconds.coerceAtLeast(0)
        // 125 s gives "02:05", -5 gives "00:00", and minutes are not capped: 6 000 s gives
        // "100:00".
        return "%02d:%02d".format(value / 60, value % 60)
    }
}
