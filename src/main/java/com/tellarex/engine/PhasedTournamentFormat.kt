package com.tellarex.engine

/**
 * Interface for multi-phase tournament formats. These formats progress through
 * multiple distinct phases (e.g. round-robin → playoffs). Between phases,
 * standings from one phase determine how players are grouped for the next.
 */
interface PhasedTournamentFormat : DynamicTournamentFormat {
    /** Whether the tournament should move on to its next phase. */
    fun shouldTransitionPhase(context: TournamentContext): Boolean

    /** Advances to the next phase, returning its new rounds and player grouping. */
    fun transitionPhase(context: TournamentContext): PhaseTransitionResult
}
