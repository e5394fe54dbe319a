package com.tellarex.watchlink

/**
 * What the router drives: the phone's live tournament. [snapshot] is read
 * fresh at decision time.
 */
interface WatchCommandTarget {
    /**
     * The router reads this again after submitScores, so it must reflect changes already applied.
     */
    val snapshot: WatchSnapshot

    /** Start or resume the round, using the remaining time the watch sent,
     *  if any. */
    fun startRound(watchSecondsRemaining: Int?)
    fun pauseRound()
    fun endRound()
    fun setRoundDuration(seconds: Int)
    fun goBack()

    /** Runs from the summary screen. */
    fun startTournamentFromSummary()

    /** Apply scores for the given round. Returns the phone's rejection
     *  message or null on success. */
    fun submitScores(scores: List<WatchScore>, roundIndex: Int): String?
}
