/*
 * A serializable venue with a required name, an optional free-text address and an optional
 * coordinate; a coordinate is valid only if its values are finite and within inclusive ranges.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class ConvocatoriaVenue(
    val name: String,
    /** Dirección libre tal cual se introdujo. */
    val address: String? = null,
    val coordinate: Coordinate? = null,
) {
    @Serializable
    data class Coordinate(val latitude: Double, val longitude: Double) {
        val isValid: Boolean
            get() {
                // NaN fails here first; 90.0 and -180.0 pass, but 91.0 does not.
                if (!latitude.isFinite() || !longitude.isFinite()) return false
                if (latitude !in -90.0..90.0) return false
                if (longitude !in -180.0..180.0) return false
                return true
            }
    }
}
