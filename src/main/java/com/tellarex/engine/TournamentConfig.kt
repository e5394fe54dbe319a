/*
 * Holds tournament settings, where format, pairing mode and break length have defaults, and court
 * count and partner mode may be null.
 */
package com.tellarex.engine

data class TournamentConfig(
    val playerNames: List<String>,
    val timePerRoundSeconds: Int,
    val breakBetweenRoundsSeconds: Int = 120,
    val format: TournamentFormatID = TournamentFormatID.AMERICANO,
    val mexicanoPairingMode: MexicanoPairingMode = MexicanoPairingMode.RANK1_AND4,
    val courtCount: Int? = null,
    val kocPartnerMode: KOCPartnerMode? = null
)
