package com.tellarex.app.feature.person

import com.tellarex.app.feature.circle.CircleHighlight
import com.tellarex.core.results.OnePadelMyGameCharts

/** Shared highlights and cumulative chart points shown for a person. */
data class PersonGameUi(
    val highlights: List<CircleHighlight>,
    val points: List<OnePadelMyGameCharts.CumulativePoint>
) {
    /**
     * True only when both lists are empty; one non-empty list is enough to show content.
     */
    val isEmpty: Boolean get() = highlights.isEmpty() && points.isEmpty()
}
