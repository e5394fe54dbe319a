/*
 * Carries an occurrence id, an optional share token, a title and an organizer flag.
 */
package com.tellarex.app.feature.convocatoria

data class ConvocatoriaRoute(
    val occurrenceId: String,
    val shareToken: String?,
    val title: String,
    val isOrganizer: Boolean
)
