package com.tellarex.core.series

import java.time.Duration
import java.time.Instant
import kotlin.math.max

/**
 * The start countdown. Pure: the start instant and the reference instant are
 * inputs.
 */
object ConvocatoriaStartCountdown {

    /** One countdown form — rendering turns the numbers into localized text. */
    sealed interface Form {
        /** From one hour up to one whole day. */
        data class HoursMinutes(val hours: Int, val minutes: Int) : Form

        /** More than one whole day, rounded to the nearest day. */
        data class Days(val days: Int) : Form

        /** Under one hour. */
        data class MinutesSeconds(val minutes: Int, val seconds: Int) : Form
    }

    /**
     * The reading at [now], or `null` once the start has passed.
     *
     * The remaining time is rounded UP to whole seconds.
     */
    fun form(startsAt: Instant, now: Instant): Form? {
        val remainingMs = Duration.between(now, startsAt).toMillis()
        // At exactly the start instant, 0 ms remain and the start counts as passed.
        if (remainingMs <= 0L) return null
        // For example, 61_001 ms rounds up to 62 s and reads MinutesSeconds(1, 2).
        val totalSeconds = (remainingMs + 999L) / 1000L // rounded up to whole seconds
        return when {
            // Days applies only strictly above 24 h. Exactly 24 h reads HoursMinutes(24, 0), and
            // 36 h rounds up to Days(2).
            remainingMs > DAY_MS ->
                Form.Days(max(1, Math.round(remainingMs / DAY_MS.toDouble()).toInt()))
            // The branch is chosen on raw milliseconds, but the numbers come from rounded-up
            // seconds, so 3_599_500 ms reads MinutesSeconds(60, 0).
            remainingMs >= HOUR_MS ->
                Form.HoursMinutes(
                    (totalSeconds / 3600L).toInt(),
                    (totalSeconds % 3600L / 60L).toInt(),
                )
            else ->
                Form.MinutesSeconds(
                    (totalSeconds / 60L).toInt(),
                    (totalSeconds % 60L).toInt(),
                )
        }
    }

    /**
     * Second-by-second inside the final hour; otherwise once a minute.
     */
    fun refreshMillis(startsAt: Instant, now: Instant): Long =
        if (Duration.between(now, startsAt).toMillis() <= HOUR_MS) 1_000L else 60_000L

    private const val HOUR_MS = 60L * 60L * 1000L
    private const val DAY_MS = 24L * HOUR_MS
}
