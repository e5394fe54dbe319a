package com.tellarex.core.results

/**
 * One authoritative response. Guest-claim discovery is NOT part of it: it is a
 * separate [ReceivedHistorySource.fetchGuestClaims] channel.
 */
data class ReceivedResults(
    val entries: List<ReceivedTournamentHistoryEntry>,
    val unavailableTournamentIDs: List<String> = emptyList(),
)
