package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaVenue
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The distance from an origin to a venue, in kilometres.
 *
 * [approximate] is set by the caller when the origin itself is only approximate.
 */
data class OpenRetaTrip(
    val kilometers: Double,
    val approximate: Boolean = false,
) {
    /**
     * Strictly greater, so exactly 25 km is not far.
     */
    val isFar: Boolean get() = kilometers > FAR_KILOMETERS

    companion object {
        /** Beyond this many kilometres a trip counts as far. */
        const val FAR_KILOMETERS = 25.0

        /** Great-circle (haversine) distance in km. */
        fun kilometers(
            a: ConvocatoriaVenue.Coordinate,
            b: ConvocatoriaVenue.Coordinate,
        ): Double {
            val fromLatitude = Math.toRadians(a.latitude)
            val toLatitude = Math.toRadians(b.latitude)
            val deltaLatitude = toLatitude - fromLatitude
            val deltaLongitude = Math.toRadians(b.longitude - a.longitude)
            val haversine = sin(deltaLatitude / 2) * sin(deltaLatitude / 2) +
                cos(fromLatitude) * cos(toLatitude) *
                sin(deltaLongitude / 2) * sin(deltaLongitude / 2)
            // Rounding can push haversine slightly outside 0..1 for near-antipodal points, where
            // sqrt or asin would return NaN.
            return EARTH_RADIUS_KM * 2 * asin(sqrt(haversine.coerceIn(0.0, 1.0)))
        }

        /**
         * Mean Earth radius in kilometres.
         */
        private const val EARTH_RADIUS_KM = 6_371.0088
    }
}
