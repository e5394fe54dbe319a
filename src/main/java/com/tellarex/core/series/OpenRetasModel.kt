package com.tellarex.core.series

import com.tellarex.core.backend.ConnectivityProvider
import com.tellarex.core.backend.ConvocatoriaVenue
import com.tellarex.core.backend.OnePadelUserFacingError
import com.tellarex.core.backend.OpenRetasClient
import java.time.Clock
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The "open matches" explorer: public retas ("partidos") open to joining, each of
 * which expands inline to its face pile. It needs a location and a period to load.
 */
public class OpenRetasModel(
    private val client: OpenRetasClient,
    public val location: OpenRetasLocationModel,
    public val trips: OpenRetaTrips,
    private val connectivity: ConnectivityProvider? = null,
    private val clock: Clock = Clock.systemDefaultZone(),
) {

    public data class State(
        public val retas: List<OpenReta> = emptyList(),
        /** Face piles keyed by occurrence id. */
        public val faces: Map<String, List<OpenRetaFace>> = emptyMap(),
        public val isLoading: Boolean = false,
        public val error: ConvocatoriaError? = null,
        /** Horizon chip selection. */
        public val period: OpenRetasPeriod = OpenRetasPeriod.WEEK,
    ) {
        /** Whether any listed reta is one you don't organize. */
        public val hasOthers: Boolean get() = retas.any { it.myPlace != OpenReta.MyPlace.ORGANIZER }

        /** The group's "nearby" line: the first two retas you don't organize. */
        public val nearby: List<OpenReta> get() = retas.filter { it.myPlace != OpenReta.MyPlace.ORGANIZER }.take(2)

        /**
         * Ids match ignoring case.
         */
        public fun reta(id: String): OpenReta? = retas.firstOrNull { it.id.equals(id, ignoreCase = true) }
    }

    private val mutableState = MutableStateFlow(State())

    public val state: StateFlow<State> = mutableState.asStateFlow()

    public val zone: ZoneId get() = clock.zone

    /** True while the place layer has no place at all. */
    public val needsPlace: Boolean get() = location.state.value.place == OpenRetasLocationModel.Place.None

    /** Switch the horizon; the next load uses it. */
    public fun setPeriod(period: OpenRetasPeriod) {
        // Retas are not refetched here; the new period only applies on the next load.
        mutableState.update { it.copy(period = period) }
    }

    /** Load the open matches in the selected period around the place layer's server
     *  coordinate (if any), then order them by trip distance. */
    public suspend fun load() {
        mutableState.update { it.copy(isLoading = true) }
        try {
            // The range is derived from the period selected at this moment and the clock's current
            // instant.
            val (from, to) = mutableState.value.period.range(clock.instant(), clock.zone)
            val point = location.state.value.serverCoordinate
            val occurrences = client.listOpenOccurrences(
                from,
                to,
                point?.first,
                point?.second,
            )
            // Occurrences that OpenReta.of maps to null are dropped from the list.
            val retas = occurrences.mapNotNull(OpenReta::of)
            mutableState.update { it.copy(retas = retas, error = null) }
        } catch (t: Exception) {
            // Coroutine cancellation must propagate, not surface as a user-facing error, so it is
            // rethrown before the catch-all handling.
            if (t is CancellationException) throw t
            mutableState.update { it.copy(error = failure(t)) }
            // A failed load keeps the previous retas and skips trip sorting; the finally block
            // still clears isLoading.
            return
        } finally {
            // Runs on success, failure and cancellation alike, so isLoading never stays true after
            // a load ends.
            mutableState.update { it.copy(isLoading = false) }
        }
        // Reorder by trip kilometers once results land.
        updateTrips()
    }

    /** Locate trips from the current place and, when there is an origin, sort the retas
     *  by kilometers: known distances first, ties and unknowns keep their order. */
    private suspend fun updateTrips() {
        val locationState = location.state.value
        val origin = locationState.place.coordinate?.let { (lat, lng) -> ConvocatoriaVenue.Coordinate(lat, lng) }
        // Approximate only counts when the place is not pinned.
        trips.locate(mutableState.value.retas, origin, locationState.isApproximate && !locationState.isPinned)
        // Without an origin the list keeps server order, though trips were still requested.
        if (origin == null) return
        // Trips are read once after locate finishes, so a retried update lambda sorts with the
        // same distances.
        val byId = trips.trips.value
        mutableState.update { current ->
            val sorted = current.retas.withIndex().sortedWith { a, b ->
                val ka = byId[a.value.id]?.kilometers
                val kb = byId[b.value.id]?.kilometers
                when {
                    // Known distances sort ascending, and known comes before unknown. Equal or
                    // both-unknown pairs fall back to the original index, so the sort keeps server
                    // order among them. Example: kilometers [5, null, 2] become [2, 5, null].
                    ka != null && kb != null && ka != kb -> ka.compareTo(kb)
                    ka != null && kb == null -> -1
                    ka == null && kb != null -> 1
                    else -> a.index.compareTo(b.index)
                }
            }.map { it.value }
            current.copy(retas = sorted)
        }
    }

    /** The trip to this reta, null while unknown. */
    public fun trip(id: String): OpenRetaTrip? = trips.trip(id)

    /** Load one group's face pile into the state. */
    public suspend fun loadFaces(occurrenceId: String) {
        try {
            val faces = client.listOpenFaces(occurrenceId).map(OpenRetaFace::of)
            // Replaces any earlier pile for this id and keeps the piles of other ids.
            mutableState.update { it.copy(faces = it.faces + (occurrenceId to faces)) }
        } catch (t: Exception) {
            if (t is CancellationException) throw t
            mutableState.update { it.copy(error = failure(t)) }
        }
    }

    /**
     * Request to claim one open-reta spot. Reloads the list after the server call lands
     * so "your place" settles from the server, not from an optimistic flip. Returns the
     * id the server hands back, or null on failure.
     */
    public suspend fun requestSpot(occurrenceId: String): String? {
        return try {
            val requestId = client.requestSpot(occurrenceId)
            // load records its own non-cancellation failures in error, so they do not replace the
            // returned request id.
            load()
            requestId
        } catch (t: Exception) {
            if (t is CancellationException) throw t
            mutableState.update { it.copy(error = failure(t)) }
            null
        }
    }

    /** Cancel your reta claim and reload on success so "your place" settles from the
     *  server. Failures land in the state's error. */
    public suspend fun cancelRequest(occurrenceId: String) {
        try {
            client.cancelRequest(occurrenceId)
            load()
        } catch (t: Exception) {
            if (t is CancellationException) throw t
            mutableState.update { it.copy(error = failure(t)) }
        }
    }

    /** GPS into the explorer's place layer, then reload against it. */
    public suspend fun useMyLocation() {
        location.useMyLocation()
        load()
    }

    /** Pin (or clear) the place for the open-matches model, then reload with it. */
    public suspend fun pin(place: OpenRetasLocationModel.PinnedPlace?) {
        if (place != null) location.pin(place) else location.clearPin()
        load()
    }

    /** Drop retas, faces and errors, keeping only the selected period. */
    public fun reset() {
        // Any in-flight load can still write into the fresh state.
        mutableState.value = State(period = mutableState.value.period)
    }

    private fun failure(error: Throwable): ConvocatoriaError =
        ConvocatoriaError.Backend(OnePadelUserFacingError.message(error, connectivity.isOffline()))
}
