/*
 * Enumerates organizer phases, covering setup steps, round states, result input, finishing and
 * session states.
 */
package com.tellarex.core.live

public enum class OrganizerPhase {
    HOME, PLAYER_LIST, CONFIG,
    ROUND_READY, ROUND_ACTIVE, ROUND_PAUSED, RESULT_INPUT, FINISHED,
    SESSION_ACTIVE, SESSION_PAUSED,
}
