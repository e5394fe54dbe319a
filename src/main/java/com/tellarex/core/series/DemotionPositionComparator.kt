/*
 * Orders capacity demotions by ascending position, so sorting with it puts the lowest position
 * first.
 */
package com.tellarex.core.series

import com.tellarex.core.backend.RemoteCapacityDemotion

class DemotionPositionComparator : Comparator<RemoteCapacityDemotion> {
    override fun compare(a: RemoteCapacityDemotion, b: RemoteCapacityDemotion): Int =
        compareValues(a.position, b.position)
}
