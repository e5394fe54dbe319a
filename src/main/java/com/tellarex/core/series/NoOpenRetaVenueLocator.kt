package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaVenue

/**
 * Places no pins: never has a coordinate for any venue.
 */
object NoOpenRetaVenueLocator : OpenRetaVenueLocator {
    /**
     * Returns null at once without suspending, so every venue stays without a pin.
     */
    override suspend fun coordinate(venue: ConvocatoriaVenue): ConvocatoriaVenue.Coordinate? = null
}
