/*
 * Navigation target for one convocatoria occurrence, with an optional share token.
 */
package com.tellarex.core.series

data class ConvocatoriaRoute(
    val occurrenceId: String,
    val shareToken: String? = null,
    val title: String? = null,
    val isOrganizer: Boolean = false,
)
