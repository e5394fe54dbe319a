/*
 * Defines the serializable shape of a fetched guest tournament result, plus a helper that turns
 * decoding failures into an InvalidResponse error.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization's SerializationException extends IllegalArgumentException, so decode
 * failures inside block surface as InvalidResponse, while other exceptions pass through unchanged.
 */
@Throws(AuthServiceError.InvalidResponse::class)
fun <T> decodeOrInvalid(block: () -> T): T =
    try {
        block()
    } catch (e: IllegalArgumentException) {
        throw AuthServiceError.InvalidResponse
    }

@Serializable
data class GuestTournamentPayload(
    val tournament: Tournament,
    val standings: List<StandingRow>,
    val matches: List<MatchRow>,
) {
    @Serializable
    data class Tournament(
        val title: String,
        val format: String,
        val playedAt: String,
        val roundCount: Int,
        val playerCount: Int,
    )

    @Serializable
    data class StandingRow(
        val position: Int,
        val playerName: String,
        val pointsFor: Int,
        val pointsAgainst: Int,
    )

    /**
     * Fields with null defaults may be absent from the input. When records are built, phase is
     * compared against regular and playoff, and rows with any other phase are ignored.
     */
    @Serializable
    data class MatchRow(
        val phase: String,
        val roundNumber: Int? = null,
        val playoffStage: String? = null,
        val slot: Int? = null,
        val pair1Names: List<String>,
        val pair2Names: List<String>,
        val score1: Int? = null,
        val score2: Int? = null,
    )
}
