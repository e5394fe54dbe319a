package com.tellarex.core.results

import com.tellarex.engine.PersonID

/**
 * One partner in the subject's partner index: the match count and outcome tallies played
 * together, plus when they last played together.
 */
data class OnePadelPartner(
    val personID: PersonID,
    val displayName: String,
    val matches: Int,
    val wins: Int,
    val losses: Int,
    val ties: Int,
    val lastPlayedEpochMillis: Long?,
)
