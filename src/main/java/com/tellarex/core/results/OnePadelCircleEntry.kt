package com.tellarex.core.results

import com.tellarex.engine.PersonID

/**
 * One person in the viewer's Circle: their standing across the viewer's
 * tournaments, with every number already broken down so the surface never does
 * a join.
 *
 * [isViewer] marks the viewer's own row; [OnePadelCircleSort.includesViewer]
 * decides whether that row takes part in a sort.
 */
data class OnePadelCircleEntry(
    val personID: PersonID,
    val name: String,
    /** The viewer's own row. */
    val isViewer: Boolean,
    /** Tournaments in whose standings they appear. */
    val retas: Int,
    /** Tournaments they won. */
    val titles: Int,
    /** Their own record over every decided match. */
    val matches: OnePadelCircleRecord,
    /** Mean recorded finish; null when none of their tournaments records one. */
    val averagePlace: Double?,
    /** They were on the viewer's team. */
    val withViewer: OnePadelCircleRecord,
    /** They were on the other team. */
    val againstViewer: OnePadelCircleRecord,
    val lastPlayedEpochMillis: Long?,
    /** Most recent tournament record they appear in. */
    val lastRecordId: String? = null
) {
    /** Share of their decided matches won; null when they have none. */
    val winRate: Double?
        get() = matches.played.takeIf { it > 0 }?.let { matches.wins.toDouble() / it }
}
