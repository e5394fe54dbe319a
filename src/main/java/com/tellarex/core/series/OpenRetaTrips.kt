package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaVenue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [OpenRetaTrip]s from an origin to the venues of the open retas, keyed by reta id.
 */
class OpenRetaTrips(
    private val locator: OpenRetaVenueLocator = NoOpenRetaVenueLocator,
) {
    private val mutableTrips = MutableStateFlow<Map<String, OpenRetaTrip>>(emptyMap())

    val trips: StateFlow<Map<String, OpenRetaTrip>> = mutableTrips.asStateFlow()

    fun trip(id: String): OpenRetaTrip? = trips.value[id]

    /**
     * Only the first [MAX_RETAS] retas are located; a null origin clears the trips.
     */
    suspend fun locate(
        retas: List<OpenReta>,
        origin: ConvocatoriaVenue.Coordinate?,
        approximate: Boolean,
    ) {
        if (origin == null) {
            mutableTrips.value = emptyMap()
            return
        }
        val computed = mutableMapOf<String, OpenRetaTrip>()
        // Retas past the limit get no trip, the same as retas that can't be located.
        for (reta in retas.take(MAX_RETAS)) {
            val coordinate = coordinate(reta) ?: continue
            computed[reta.id] = OpenRetaTrip(OpenRetaTrip.kilometers(origin, coordinate), approximate)
        }
        // Set in one assignment, so collectors never see a partial map. Trips from earlier calls
        // are dropped.
        mutableTrips.value = computed
    }

    private suspend fun coordinate(reta: OpenReta): ConvocatoriaVenue.Coordinate? {
        val venue = reta.site?.venue ?: return null
        venue.coordinate?.let { return it }
        // A null address and an empty one share a key.
        val key = "${venue.name}|${venue.address.orEmpty()}"
        // Checks membership instead of a null get, so a cached miss is returned without asking the
        // locator again.
        if (key in venueCoordinates) return venueCoordinates[key]
        // Cancellation is rethrown so the caller stops. Any other failure counts as a miss and is
        // cached.
        val found = try {
            locator.coordinate(venue)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
        venueCoordinates[key] = found
        return found
    }

    /** Located coordinates by "name|address"; misses are cached as null too. */
    private val venueCoordinates = mutableMapOf<String, ConvocatoriaVenue.Coordinate?>()

    companion object {
        /** Most retas located per call. */
        const val MAX_RETAS = 15
    }
}
