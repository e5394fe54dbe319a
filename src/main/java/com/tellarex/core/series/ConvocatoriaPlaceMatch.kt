/*
 * Holds a place's name, address and coordinates, each of which may be null.
 */
package com.tellarex.core.series

data class ConvocatoriaPlaceMatch(
    val name: String?,
    val address: String?,
    val latitude: Double?,
    val longitude: Double?,
)
