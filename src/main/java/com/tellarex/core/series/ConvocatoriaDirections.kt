package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaVenue
import java.math.BigDecimal
import java.net.URLEncoder

/**
 * Builds the URIs the UI uses to open directions to a venue.
 */
object ConvocatoriaDirections {
    /**
     * Venue name and address joined, used by the geo: URI (when no
     * coords) and as the Google Maps destination fallback.
     */
    fun query(venue: ConvocatoriaVenue): String =
        listOfNotNull(venue.name, venue.address).joinToString(", ")

    /**
     * Native `geo:` intent. Coordinates win when present; otherwise
     * fall through to ``geo:0,0?q=<query>``.
     */
    fun geoUri(venue: ConvocatoriaVenue): String {
        val coordinate = venue.coordinate
        if (coordinate == null) {
            // A 0,0 point with q= makes the maps app search the name/address text.
            return "geo:0,0?q=${encode(query(venue))}"
        }
        val latitude = plain(coordinate.latitude)
        val longitude = plain(coordinate.longitude)
        return "geo:$latitude,$longitude?q=$latitude,$longitude(${encode(venue.name)})"
    }

    /**
     * Google Maps web URL — prefers coordinates and falls back to the
     * name/address query.
     */
    fun googleMapsUrl(venue: ConvocatoriaVenue): String {
        val coordinate = venue.coordinate
        val destination = if (coordinate != null) {
            "${plain(coordinate.latitude)},${plain(coordinate.longitude)}"
        } else query(venue)
        return "https://www.google.com/maps/dir/?api=1&destination=${encode(destination)}"
    }

    /**
     * Avoids scientific notation: 1.0E-5 becomes "0.000010".
     */
    private fun plain(value: Double): String =
        BigDecimal.valueOf(value).toPlainString()

    /**
     * URLEncoder turns spaces into '+'. Swapping in %20 gives URI encoding, and literal pluses are
     * already %2B.
     */
    private fun encode(text: String): String =
        URLEncoder.encode(text, "UTF-8").replace("+", "%20")
}
