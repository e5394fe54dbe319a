package com.tellarex.core.results

import com.tellarex.core.model.TournamentRecord
import com.tellarex.engine.TournamentFormatID

/**
 * A time period × a format over the player's own results ("pak een periode, pak een format").
 *
 * Pure data + pure [period application][apply] ([OnePadelMyGamePeriod.range]). The defaults
 * ([OnePadelMyGamePeriod.ALL], no format) mean no filtering.
 */
data class OnePadelMyGameFilter(
    /** "Laatste 3 maanden / Dit jaar / Alles" — one pick. [OnePadelMyGamePeriod.ALL] = no period cut. */
    val period: OnePadelMyGamePeriod = OnePadelMyGamePeriod.ALL,
    /** Restrict to one format; `null` = alle formats. */
    val format: TournamentFormatID? = null,
) {
    /**
     * Apply format + period to a record list — "gefilterd op [format] · de laatste [periode]". Pure and
     * calendar-aware via [ResultsCalendar]. "Alles" → only the format cut; everything else narrows to the
     * period window.
     */
    fun apply(
        records: List<TournamentRecord>,
        nowEpochMillis: Long,
        calendar: ResultsCalendar,
    ): List<TournamentRecord> {
        // Computed once so every record meets the same window; null leaves only the format cut.
        val range = period.range(nowEpochMillis, calendar)
        // Both ends are inclusive: a record dated exactly now or at the window start stays.
        return records.filter { r ->
            (format == null || r.format == format) &&
                (range == null || r.dateEpochMillis in range)
        }
    }
}
