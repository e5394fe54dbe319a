/*
 * Organizer stages, from setup through timed rounds and result entry to the finish, plus the King
 * of the Court live-session states.
 */
package com.tellarex.core.organizer

public enum class TournamentPhase {
    HOME,
    PLAYER_LIST,
    CONFIG,
    ROUND_READY,
    ROUND_ACTIVE,
    ROUND_PAUSED,
    RESULT_INPUT,
    FINISHED,
    SESSION_ACTIVE,
    SESSION_PAUSED,
}
