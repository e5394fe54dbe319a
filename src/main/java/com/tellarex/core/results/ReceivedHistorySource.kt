package com.tellarex.core.results

/**
 * Source of received tournament history: the authoritative results and,
 * as a separate channel, the guest claims.
 */
interface ReceivedHistorySource {
    /** Fetches one authoritative response. */
    suspend fun fetchResults(): ReceivedResults

    /** Fetches the entries received through the guest-claims channel. */
    suspend fun fetchGuestClaims(): List<ReceivedTournamentHistoryEntry>
}
