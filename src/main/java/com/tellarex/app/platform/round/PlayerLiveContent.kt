package com.tellarex.app.platform.round

import android.app.PendingIntent

/**
 * The player's live update content.
 *
 * [endEpochMillis] is set while the round counts down; [pausedSeconds]
 * while it is paused.
 */
data class PlayerLiveContent(
    val roundNumber: Int,
    val totalRounds: Int,
    val court: Int?,
    val endEpochMillis: Long?,
    val pausedSeconds: Int?,
    /** Opens the player's event. */
    val open: PendingIntent? = null,
)
