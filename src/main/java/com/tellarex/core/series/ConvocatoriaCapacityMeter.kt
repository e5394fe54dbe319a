package com.tellarex.core.series

// --- Per-date capacity meter --- //

/**
 * The headcount behind the per-date capacity meter, with the index of the viewer's own seat when
 * the viewer holds a place.
 */
data class ConvocatoriaCapacityMeter(
    val capacity: Int,
    /** Confirmed players on this date, when a headcount is known. */
    val taken: Int?,
    /** Zero-based index of the viewer's own seat, if any. */
    val viewerIndex: Int?,
) {
    /** Remaining places, or null when the count is not known. */
    val free: Int?
        get() = taken?.let { (capacity - it).coerceAtLeast(0) }

    /** True only when the headcount is known and no place is left. */
    val isFull: Boolean
        get() = free == 0

    /** Whether the capacity is small enough to show one slot per place. */
    val showsSlots: Boolean
        get() = capacity <= MAX_SLOTS

    /** Fraction taken, capped at 1; 0 when the count is unknown or the capacity is not positive. */
    val fraction: Double
        get() {
            val taken = taken ?: return 0.0
            // Keeps a zero capacity from dividing by zero.
            if (capacity <= 0) return 0.0
            return (taken.toDouble() / capacity.toDouble()).coerceAtMost(1.0)
        }

    companion object {
        /** Largest capacity that is still shown slot by slot. */
        const val MAX_SLOTS = 16

        /**
         * Builds the meter, with negative inputs clamped so that 0 <= taken <= capacity.
         */
        fun make(capacity: Int, confirmedCount: Int?, viewerHoldsPlace: Boolean): ConvocatoriaCapacityMeter {
            val cap = capacity.coerceAtLeast(0)
            // A count above capacity is cut down to it, so 10 confirmed for 8 places shows as
            // full.
            var taken = confirmedCount?.coerceIn(0, cap)
            // A place held by the viewer counts as at least one taken seat.
            if (viewerHoldsPlace && (taken == null || taken == 0)) {
                // With capacity 0 this stays 0, so no seat index is given to the viewer.
                taken = minOf(cap, 1)
            }
            // The viewer takes the last taken seat: 3 taken gives index 2.
            val mine = if (viewerHoldsPlace && (taken ?: 0) > 0) taken!! - 1 else null
            return ConvocatoriaCapacityMeter(cap, taken, mine)
        }
    }
}
