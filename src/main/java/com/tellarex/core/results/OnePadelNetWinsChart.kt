package com.tellarex.core.results

/**
 * The "Netto-punten over tijd" chart — the cumulative win/loss/tie differential walked match by
 * match, starting from a zero origin.
 *
 * The point and label selection lives here as pure logic.
 */
object OnePadelNetWinsChart {

    /** One chart point — index 0 is the "0" origin ([dateEpochMillis] null), then one per match. */
    data class Plot(
        val index: Int,
        val total: Int,
        val dateEpochMillis: Long?,
    )

    /**
     * All points for [points] (the cumulative series, one per match, oldest first) with a synthetic
     * origin at 0.
     */
    fun plots(points: List<OnePadelMyGameCharts.CumulativePoint>): List<Plot> = buildList {
        /**
         * Match i plots at index i + 1, after this origin.
         */
        add(Plot(index = 0, total = 0, dateEpochMillis = null))
        points.forEachIndexed { i, p ->
            add(Plot(index = i + 1, total = p.total, dateEpochMillis = p.dateEpochMillis))
        }
    }

    /**
     * Which x-axis labels (1-based match indices) to show: all up to [limit], else [limit] evenly
     * spaced ones with the first (1) and the last ([count]) always included. "Bij punt 1 ···· bij punt 25."
     */
    fun labelled(count: Int, limit: Int): List<Int> {
        if (count <= 0) return emptyList()
        // A limit of 1 or less leaves no spacing to divide by below, so every index is shown.
        if (count <= limit || limit <= 1) return (1..count).toList()
        // Spreads limit indices over 1..count, rounding to the nearest match; count 25, limit 5
        // gives 1, 7, 13, 19, 25.
        return List(limit) { i ->
            Math.round(i.toDouble() * (count - 1) / (limit - 1)).toInt() + 1
        }
    }
}
