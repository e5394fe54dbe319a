/*
 * Maps watch commands onto an OrganizerSession and picks the organizer call from the current
 * tournament phase. The snapshot comes from the supplied lambda on every read. After scores are
 * submitted, any error left in organizer state goes back to the watch as text through errorText.
 */
package com.tellarex.app.platform.wear

import com.tellarex.core.organizer.MatchScore
import com.tellarex.core.organizer.OrganizerError
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.core.organizer.TournamentPhase
import com.tellarex.watchlink.WatchCommandTarget
import com.tellarex.watchlink.WatchScore
import com.tellarex.watchlink.WatchSnapshot

class OrganizerWatchTarget(
    private val organizer: OrganizerSession,
    private val current: () -> WatchSnapshot,
    private val errorText: (OrganizerError) -> String,
) : WatchCommandTarget {
    /**
     * Read fresh on each access, so each command sees the phase as it is at that moment.
     */
    private val phase: TournamentPhase get() = organizer.state.value.phase

    override val snapshot: WatchSnapshot get() = current()

    override fun startTournamentFromSummary() = organizer.startTournamentFromReady()

    override fun startRound(watchSecondsRemaining: Int?) {
        // A paused session resumes and ignores watchSecondsRemaining. Any other phase starts the
        // timer with the watch's value, which may be null.
        if (phase == TournamentPhase.SESSION_PAUSED) organizer.resumeKOCSession()
        else organizer.startTimer(watchSecondsRemaining)
    }

    override fun pauseRound() = organizer.pauseTimer()

    override fun endRound() {
        // While a session is active or paused, ending the round finishes the session early.
        // Otherwise it moves straight to result input.
        if (phase == TournamentPhase.SESSION_ACTIVE || phase == TournamentPhase.SESSION_PAUSED) {
            organizer.finishKOCSessionEarly()
        } else organizer.skipToResultInput()
    }

    override fun setRoundDuration(seconds: Int) = organizer.setCurrentRoundDuration(seconds)

    override fun submitScores(scores: List<WatchScore>, roundIndex: Int): String? {
        organizer.submitResults(scores.map { MatchScore(it.matchId, it.score1, it.score2) }, roundIndex)
        // Returns the error that state holds right after submitting, turned into text, or null
        // when no error is set.
        return organizer.state.value.error?.let(errorText)
    }

    override fun goBack() = organizer.backToResultInput()
}
