package com.tellarex.app.platform.health

/**
 * Pure gate for the workout inbox.
 *
 * A settled workout is written once any write permission exists; otherwise
 * the user is prompted ([WorkoutInboxDecision.ASK]) only if not asked before.
 */
object WorkoutInboxRule {
    /**
     * [available] — Health Connect is available.
     * [granted] — currently granted Health Connect permissions.
     * [asked] — the user has already been prompted at least once.
     */
    fun decide(
        available: Boolean,
        granted: Set<String>,
        asked: Boolean,
    ): WorkoutInboxDecision = when {
        // Checked first, so an unavailable Health Connect drops the workout even when permissions
        // are granted.
        !available -> WorkoutInboxDecision.DROP
        // Any one of the three write permissions is enough; records() builds only the granted
        // kinds.
        granted.any { it in WatchWorkoutRecords.PERMISSIONS } -> WorkoutInboxDecision.WRITE
        !asked -> WorkoutInboxDecision.ASK
        else -> WorkoutInboxDecision.DROP
    }
}
