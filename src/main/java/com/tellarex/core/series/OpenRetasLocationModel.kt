package com.tellarex.core.series

import com.tellarex.core.backend.KeyValueStore
import com.tellarex.core.backend.backendJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlin.math.roundToLong

/**
 * Shared location state for the OpenRetas screens: whether the user pinned a
 * place, whether location permission is allowed, and logic to locate the device.
 *
 * Defaults to no place. The pinned place and the denied flag are kept in a
 * [KeyValueStore].
 */
class OpenRetasLocationModel(
    private val locator: OpenRetasLocator,
    private val prefs: KeyValueStore,
) {
    /** @property place the chosen place (or none).
     * @property permission the location permission state.
     * @property deviceCityName the device-located area's city name. */
    data class State(
        val place: Place = Place.None,
        val permission: Permission = Permission.UNKNOWN,
        val isLocating: Boolean = false,
        /** City name for the device-located area. */
        val deviceCityName: String? = null,
        /** Whether the device coordinate is an approximate fix. */
        val isApproximate: Boolean = false,
    ) {
        val isPinned: Boolean get() = place is Place.Pinned

        /** Offer the "use my location" option: no place is chosen and the user
         * hasn't denied permission. */
        val offersMyLocation: Boolean get() = place == Place.None && permission != Permission.DENIED

        /** Human name of the chosen place: a pinned name or the device city. */
        val placeName: String?
            get() = when (val current = place) {
                // A Device place can still give a null name when the locator found no city.
                Place.None -> null
                is Place.Device -> deviceCityName
                is Place.Pinned -> current.place.name
            }

        /** The coordinate to send to the server, or null when no place is chosen.
         * Rounded to two decimal places (~1 km). */
        val serverCoordinate: Pair<Double, Double>?
            get() = place.coordinate?.let { (latitude, longitude) -> round(latitude) to round(longitude) }
    }

    /** The chosen place. */
    sealed interface Place {
        /** A place the user pinned. */
        data class Pinned(val place: PinnedPlace) : Place

        /** The device location. */
        data class Device(val latitude: Double, val longitude: Double) : Place

        /** No place. */
        data object None : Place

        /** The place's coordinate, if any. */
        val coordinate: Pair<Double, Double>?
            get() = when (this) {
                None -> null
                is Device -> latitude to longitude
                is Pinned -> place.latitude to place.longitude
            }
    }

    enum class Permission { UNKNOWN, ALLOWED, DENIED }

    @Serializable
    data class PinnedPlace(
        val name: String,
        val latitude: Double,
        val longitude: Double,
    )

    private val mutableState = MutableStateFlow(initialState())
    val state: StateFlow<State> = mutableState.asStateFlow()

    private fun initialState(): State {
        /**
         * Stored JSON that no longer decodes is treated as no pin instead of failing startup.
         */
        val pinned = prefs.getString(PINNED_KEY)?.let {
            runCatching { backendJson.decodeFromString(PinnedPlace.serializer(), it) }.getOrNull()
        }
        /**
         * Only the exact string "true" counts as denied. ALLOWED is never stored, so each start
         * begins as UNKNOWN or DENIED.
         */
        val denied = prefs.getString(DENIED_KEY) == "true"
        return State(
            place = pinned?.let { Place.Pinned(it) } ?: Place.None,
            permission = if (denied) Permission.DENIED else Permission.UNKNOWN,
        )
    }

    /** Locate the device and use its location as the place. A pinned place is
     * cleared first; whether permission was denied is remembered. */
    suspend fun useMyLocation() {
        // Any pin is dropped before locating starts, so if the result is Denied or Unavailable the
        // place ends up as None rather than going back to the old pin.
        if (state.value.isPinned) {
            mutableState.update { it.copy(place = Place.None) }
            prefs.putString(PINNED_KEY, null)
        }
        mutableState.update { it.copy(isLocating = true) }
        try {
            // Only Found sets a Device place and city name; the other results never touch place.
            when (val result = locator.locate()) {
                OpenRetasLocator.Result.Denied -> {
                    prefs.putString(DENIED_KEY, "true")
                    mutableState.update { it.copy(permission = Permission.DENIED) }
                }

                // Permission was granted but no fix came back, so the denied flag is cleared while
                // the place is left as it was.
                OpenRetasLocator.Result.Unavailable -> {
                    prefs.putString(DENIED_KEY, null)
                    mutableState.update { it.copy(permission = Permission.ALLOWED) }
                }

                is OpenRetasLocator.Result.Found -> {
                    prefs.putString(DENIED_KEY, null)
                    mutableState.update {
                        it.copy(
                            permission = Permission.ALLOWED,
                            place = Place.Device(result.latitude, result.longitude),
                            deviceCityName = result.cityName,
                            isApproximate = result.approximate,
                        )
                    }
                }
            }
        } finally {
            // Runs in finally, so isLocating returns to false even when locate() throws or the
            // coroutine is cancelled.
            mutableState.update { it.copy(isLocating = false) }
        }
    }

    /** Pin a place and remember it. */
    fun pin(pinned: PinnedPlace) {
        mutableState.update { it.copy(place = Place.Pinned(pinned)) }
        // Memory is updated before the store, so observers see the pin even if the write fails.
        prefs.putString(PINNED_KEY, backendJson.encodeToString(PinnedPlace.serializer(), pinned))
    }

    /** Clear any pinned place. */
    fun clearPin() {
        mutableState.update { it.copy(place = Place.None) }
        prefs.putString(PINNED_KEY, null)
    }

    companion object {
        const val PINNED_KEY = "openRetas.pinnedPlace"
        const val DENIED_KEY = "openRetas.locationDenied"

        /** Round a coordinate to two decimal places (~1 km). */
        fun round(value: Double): Double {
            // 41.38879 scales to 4138.879 and rounds to 4139, giving 41.39. -2.16899 gives
            // -216.899, then -217, then -2.17. roundToLong throws on NaN.
            val scaled = (value * 100).roundToLong()
            return scaled / 100.0
        }
    }
}
