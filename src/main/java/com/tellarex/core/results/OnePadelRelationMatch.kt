package com.tellarex.core.results

import com.tellarex.core.model.ScoreUnit
import com.tellarex.engine.PersonID

/** One match in a relation's timeline. */
data class OnePadelRelationMatch(
    val id: String,
    val tournamentID: String,
    val occurredAtEpochMillis: Long?,
    val phase: MatchFactPhase,
    val scoreUnit: ScoreUnit,
    val outcome: MatchOutcome,
    /** Relation-owner score for this match. */
    val scoreMine: Int,
    /** Relation-counterpart score for this match. */
    val scoreTheirs: Int,
    /** Owner's other teammates. */
    val otherPartners: List<String>,
    /** Counterpart's other teammates. */
    val otherOpponents: List<String>,
    /** IDs parallel to [otherPartners]. */
    val otherPartnerIDs: List<PersonID?> = emptyList(),
    /** IDs parallel to [otherOpponents]. */
    val otherOpponentIDs: List<PersonID?> = emptyList(),
)
