/*
 * Maps a round's remaining seconds and running state to one of five stages, each carrying a pulse
 * scale and glow radius.
 */
package com.tellarex.watchlink

enum class OnePadelRoundClockStretch(
    val pulseScale: Float,
    val glowRadius: Float,
) {
    RUNNING(
        pulseScale = 1f,
        glowRadius = 0f,
    ),
    STOPPED(
        pulseScale = 1f,
        glowRadius = 0f,
    ),
    CLOSING(
        pulseScale = 1.035f,
        glowRadius = 10f,
    ),
    CLOSING_INTENSE(
        pulseScale = 1.07f,
        glowRadius = 18f,
    ),
    TIME_UP(
        pulseScale = 1f,
        glowRadius = 0f,
    );

    val isClosing: Boolean
        get() = this == CLOSING || this == CLOSING_INTENSE

    companion object {
        const val CLOSING_SECONDS = 30
        const val INTENSE_SECONDS = 10

        /**
         * Checks run in order, so expired time outranks a pause: remaining 0 gives TIME_UP even
         * when stopped, while 20 running gives CLOSING and 8 gives CLOSING_INTENSE; before the
         * round has started, 0 falls through to STOPPED or CLOSING_INTENSE.
         */
        fun of(remaining: Int, isRunning: Boolean, hasStarted: Boolean = true): OnePadelRoundClockStretch = when {
            remaining <= 0 && hasStarted -> TIME_UP
            !isRunning -> STOPPED
            remaining <= INTENSE_SECONDS -> CLOSING_INTENSE
            remaining <= CLOSING_SECONDS -> CLOSING
            else -> RUNNING
        }
    }
}
