package com.tellarex.core.series

import java.util.Locale

/**
 * A name shared by several members of a convocatoria occurrence, waiting to be notified.
 * One notice per (occurrence, name key).
 */
data class ConvocatoriaNameConflictNotice(
    val occurrenceId: String,
    val nameKey: String,
    val displayName: String,
    val memberCount: Int,
    val convocatoriaTitle: String?,
    val link: String,
) {
    /** The identity that must not be notified twice: the occurrence and the repeated name. */
    val dedupKey: String get() = "${occurrenceId.lowercase()}|$nameKey"

    /** Deterministic, so re-delivering the same conflict replaces it rather than stacking. */
    val notificationIdentifier: String get() = "nombres-repetidos.${occurrenceId.lowercase()}.$nameKey"
}
