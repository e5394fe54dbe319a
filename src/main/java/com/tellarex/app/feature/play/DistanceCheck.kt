package com.tellarex.app.feature.play

import com.tellarex.core.series.OpenRetaTrip

/**
 * Outcome of a distance check: [Far] carries the [OpenRetaTrip] it found,
 * otherwise [Unknown].
 */
sealed interface DistanceCheck {
    /**
     * Carries no data, so every Unknown is one shared instance.
     */
    data object Unknown : DistanceCheck
    /**
     * Far results compare equal when their trips are equal.
     */
    data class Far(val trip: OpenRetaTrip) : DistanceCheck
}
