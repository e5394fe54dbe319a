package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaVenue

/**
 * Finds the coordinate of a venue that comes without one.
 */
interface OpenRetaVenueLocator {
  /** null when the venue can't be located. */
  suspend fun coordinate(venue: ConvocatoriaVenue): ConvocatoriaVenue.Coordinate?
}
