package com.tellarex.core.backend

import com.tellarex.core.model.TournamentRecord
import java.time.Duration
import java.time.Instant

/**
 * Lookup from a logged tournament occurrence to its recurring Padel Circle.
 *
 * Every lookup is optional.
 */
data class OnePadelCircleDirectory(
    val byOccurrence: Map<String, OnePadelCircleSeriesInfo> = emptyMap(),
    val schedule: List<OnePadelCircleSeriesInfo> = emptyList(),
) {
    /**
     * Resolves an occurrence by identity when available, and otherwise falls back to the
     * scheduled Circle whose start is closest to [playedAt] within its open window.
     */
    fun series(occurrenceId: String?, playedAt: Instant): OnePadelCircleSeriesInfo? {
        // A non-null id never falls back to the schedule; a missing key returns null.
        occurrenceId?.let { return byOccurrence[uuidParam(it)] }

        // An empty schedule or no open window gives null. On equal distance, the earlier list
        // entry wins.
        return schedule
            .filter { circle ->
                val opensAt = circle.startsAt.minus(OPENS_BEFORE)
                val closesAt = circle.startsAt.plus(CLOSES_AFTER)
                // Both ends are inclusive: a Circle starting at 18:00 matches 16:00 through 02:00
                // the next day.
                !playedAt.isBefore(opensAt) && !playedAt.isAfter(closesAt)
            }
            .minByOrNull { circle -> Duration.between(circle.startsAt, playedAt).abs() }
    }

    /** Convenience overload for screens that work directly with logged records. */
    fun series(record: TournamentRecord): OnePadelCircleSeriesInfo? =
        series(
            occurrenceId = record.occurrenceID,
            playedAt = Instant.ofEpochMilli(record.dateEpochMillis),
        )

    private companion object {
        val OPENS_BEFORE: Duration = Duration.ofHours(2)
        val CLOSES_AFTER: Duration = Duration.ofHours(8)
    }
}
