package com.tellarex.watchlink

import kotlinx.serialization.Serializable

/**
 * Everything a watch needs to render the screen, carried in one struct.
 *
 * [revision] + [tournamentID] is what drives replacement: a revision that is
 * not older, for the same tournament, replaces whatever's held, while an older
 * one just bounces off. The first snapshot a watch ever sees wins
 * unconditionally — there's nothing held before it.
 */
@Serializable
data class WatchSnapshot(
    val tournamentID: String,
    val revision: Int,
    /** Zero-indexed; see [roundNumber]. */
    val roundIndex: Int,
    val roundCount: Int,
    val phase: WatchPhase,
    val endsAtEpochMillis: Long? = null,
    val remainingSeconds: Int = 0,
    val matches: List<WatchMatch> = emptyList(),
    val standings: List<WatchStanding> = emptyList(),
    val schedule: List<WatchRoundSchedule> = emptyList(),
    val title: String = "",
    val language: String? = null,
) {
    /** Human-facing round number; [roundIndex] stays zero-indexed. */
    val roundNumber: Int get() = roundIndex + 1

    /**
     * Whether [this] is allowed to replace [held]. With nothing held, a held
     * snapshot for another tournament, or a held revision that isn't positive,
     * it wins outright; otherwise its revision must not be lower than the
     * held one.
     */
    fun replaces(held: WatchSnapshot?): Boolean {
        // A different tournament wins even at a lower revision, so revision 1 replaces revision 9
        // from another tournament. A held revision of 0 or below never blocks anything.
        if (held == null || !tournamentID.sameId(held.tournamentID) || held.revision <= 0) return true
        // Equal revisions pass, so a resend at the same revision still replaces. A held 7 accepts
        // 7 or 8 and rejects 6.
        return revision >= held.revision
    }
}
