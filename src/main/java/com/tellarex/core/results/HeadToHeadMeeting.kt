package com.tellarex.core.results

import com.tellarex.core.model.ScoreUnit
import com.tellarex.engine.PersonID

/** One face-to-face meeting between sides A and B. */
data class HeadToHeadMeeting(
    val id: String,
    val tournamentID: String,
    val occurredAtEpochMillis: Long?,
    val chronologyConfidence: MatchChronologyConfidence,
    val phase: MatchFactPhase,
    val scoreUnit: ScoreUnit,
    val outcomeForA: MatchOutcome,
    val scoreA: Int,
    val scoreB: Int,
    val partnersOfA: List<String>,
    val partnersOfB: List<String>,
    val partnerIDsOfA: List<PersonID?> = emptyList(),
    val partnerIDsOfB: List<PersonID?> = emptyList(),
)
