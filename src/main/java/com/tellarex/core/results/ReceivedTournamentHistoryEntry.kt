package com.tellarex.core.results

import com.tellarex.core.model.TournamentRecord

/**
 * One entry from an authoritative fetch.
 */
data class ReceivedTournamentHistoryEntry(
    val record: TournamentRecord,
    val unavailableMetadata: Set<UnavailableMetadata> = emptySet(),
    /** The claim origin, when this tournament was received via the guest
     *  channel; null otherwise. */
    val guestClaim: GuestClaimOrigin? = null,
)
