/*
 * Holds a tournament's settings as one value: round count and duration, score unit (points by
 * default), and optional engine rules for tiebreaks, pairing, champion and partner choice, plus
 * court count and draw seed, which default to null.
 */
package com.tellarex.core.model

import com.tellarex.engine.KOCChampionRule
import com.tellarex.engine.KOCPartnerMode
import com.tellarex.engine.MexicanoPairingMode
import com.tellarex.engine.StandingsTiebreakOrder

/**
 * Immutable tournament configuration, versioned by [schemaVersion].
 */
data class TournamentConfigurationSnapshot(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val configuredRoundCount: Int,
    val roundDurationSeconds: Int,
    val scoreUnit: ScoreUnit = ScoreUnit.POINTS,
    val standingsTiebreakOrder: StandingsTiebreakOrder? = null,
    val mexicanoPairingMode: MexicanoPairingMode? = null,
    val kocChampionRule: KOCChampionRule? = null,
    val kocPartnerMode: KOCPartnerMode? = null,
    val courtCount: Int? = null,
    val openingDrawSeed: ULong? = null,
) {
    companion object {
        /**
         * Snapshots built without an explicit schemaVersion take this value.
         */
        const val CURRENT_SCHEMA_VERSION = 1
    }
}
