/*
 * Orders followed convocatorias by start time, earliest first, with undated ones placed last.
 */
package com.tellarex.core.series

import java.time.Instant
import kotlin.comparisons.compareValues

internal class FollowedConvocatoriaStartsAtComparator : Comparator<FollowedConvocatoria> {
    /**
     * A missing start counts as Instant.MAX, so two undated entries compare as equal.
     */
    override fun compare(o1: FollowedConvocatoria, o2: FollowedConvocatoria): Int =
        compareValues(o1.startsAt ?: Instant.MAX, o2.startsAt ?: Instant.MAX)
}
