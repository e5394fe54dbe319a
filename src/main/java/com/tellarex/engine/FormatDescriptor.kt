/*
 * Immutable description of one tournament format: its identity and labels, which player data it
 * needs, its allowed player counts, and which round and timing settings apply.
 */
package com.tellarex.engine

data class FormatDescriptor(
    val id: TournamentFormatID,
    val name: String,
    val shortName: String,
    val shortDescription: String,
    val requiresGender: Boolean,
    val requiresClubs: Boolean,
    val minimumPlayers: Int,
    val maximumPlayers: Int?,
    val playerCountMultiple: Int?,
    val supportsRounds: Boolean,
    val supportsTimePerRound: Boolean,
    val supportsSessionDuration: Boolean,
    val hasFixedPairs: Boolean = false,
    val requiresExplicitWinner: Boolean = false
)
