package com.tellarex.engine

/** The output of a phased format advancing to its next phase. */
data class PhaseTransitionResult(
    val newRounds: List<Round>,
    val grouping: PhaseHandoff,
)
