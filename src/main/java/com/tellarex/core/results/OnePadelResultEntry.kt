/*
 * Pairs a tournament record with its provenance, passing through the record's id and allowing
 * management only for local entries.
 */
package com.tellarex.core.results

import com.tellarex.core.model.TournamentRecord

/** History row with its provenance. */
data class OnePadelResultEntry(
    val record: TournamentRecord,
    val provenance: OnePadelResultProvenance,
    val unavailableMetadata: Set<UnavailableMetadata> = emptySet(),
    val guestClaim: GuestClaimOrigin? = null,
) {
    val id: String get() = record.id
    /**
     * Every provenance other than LOCAL gives false.
     */
    val canManage: Boolean get() = provenance == OnePadelResultProvenance.LOCAL
}
