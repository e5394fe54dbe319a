package com.tellarex.app.feature.mygame

import com.tellarex.app.feature.circle.CircleHighlight
import com.tellarex.core.profile.UserProfile
import com.tellarex.core.results.OnePadelMyGameCharts
import com.tellarex.core.results.OnePadelResultEntry
import com.tellarex.core.results.PlayerDossier
import com.tellarex.core.results.PlayerHistoryPresentation

/**
 * Everything the My Game tab renders, derived from one snapshot of application state. `null` values mean the corresponding
 * surface is not available.
 */
data class MyGameUi(
    /** The active profile, or `null` when there is none. */
    val profile: UserProfile?,
    /** Whether any result exists at all. */
    val hasRecords: Boolean,
    /** Lifetime presentation derived from all records. */
    val overall: PlayerHistoryPresentation?,
    /** The player's strength profile, built from the filtered records. */
    val dossier: PlayerDossier?,
    /** Number of records that pass the My Game filter. */
    val filteredCount: Int,
    /** Circle highlights computed from all history. */
    val partnersRivals: List<CircleHighlight>,
    /** Trajectory pages of the filtered records, newest first. */
    val trajectoryPages: List<OnePadelMyGameCharts.TrajectoryPage>,
    val sessions: List<OnePadelMyGameCharts.Session>,
    val weekdays: List<OnePadelMyGameCharts.WeekdayBucket>?,
    val formats: List<OnePadelMyGameCharts.FormatStanding>?,
    /** Whether a next chart unlock target exists. */
    val hasLockedCharts: Boolean,
    /** Filtered entries after the history filter is applied. */
    val historyEntries: List<OnePadelResultEntry>,
) {
    /**
     * False both with no profile and with an empty one, since the view model turns an empty
     * profile into null before building this state. The identity-dependent fields, including
     * overall, dossier, partnersRivals, sessions, weekdays and formats, are then null or empty,
     * and hasLockedCharts is false.
     */
    val hasProfile: Boolean get() = profile != null
}
