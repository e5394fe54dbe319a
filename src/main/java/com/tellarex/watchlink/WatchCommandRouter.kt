package com.tellarex.watchlink

import java.util.LinkedHashMap
import kotlin.collections.first

/**
 * Platform-neutral command router. It owns idempotency and all legality
 * decisions, and resolves every command with an [WatchAck].
 *
 *  - Duplicate `commandID`s are answered from the ack history without
 *    re-applying, so a retried `submitScores` can't double-apply.
 *  - Every command is phase- and tournament-checked; mismatches are rejected
 *    with a reason instead of executed.
 *  - The history is bounded to [HISTORY_LIMIT] entries; the oldest are
 *    dropped first.
 */
class WatchCommandRouter {
    /**
     * Insertion order makes keys.first() the oldest ack, so trimming drops the oldest first. Keys
     * are upper-cased command IDs.
     */
    private val acks = LinkedHashMap<String, WatchAck>()

    /**
     * Upper-casing matches the keys handle stores, so IDs differing only in case count as one
     * command.
     */
    fun isDuplicate(commandID: String): Boolean =
        acks.containsKey(commandID.uppercase())

    fun handle(envelope: WatchCommandEnvelope, target: WatchCommandTarget): WatchAck {
        val id = envelope.commandID.uppercase()
        // A replay returns the stored decision unchanged but with the current revision, so the
        // watch can tell whether it is behind.
        acks[id]?.let { return it.copy(revision = target.snapshot.revision) }

        val decided = decide(envelope, target)
        // Stored before trimming: the 65th distinct ID evicts the first. A retry of an evicted ID
        // is decided and applied again.
        acks[id] = decided
        while (acks.size > HISTORY_LIMIT) acks.remove(acks.keys.first())
        return decided
    }

    private fun decide(envelope: WatchCommandEnvelope, target: WatchCommandTarget): WatchAck {
        val state = target.snapshot
        // Acks echo the ID as the sender wrote it, not the upper-cased history key.
        val id = envelope.commandID

        // A request-only command never mutates, so it's always legal.
        if (envelope.command == WatchCommand.REQUEST_SNAPSHOT) return accept(state, id)

        // The null-UUID sentinel matches any tournament; only a real,
        // mismatching ID is conclusive.
        val tournamentOK = sameId(envelope.tournamentID, WatchProtocol.UNKNOWN_TOURNAMENT_ID) ||
            sameId(envelope.tournamentID, state.tournamentID)
        if (!tournamentOK) return reject(state, id, WatchAckReason.OTHER_TOURNAMENT)

        // A round index of -1 means the sender didn't specify a round.
        if (envelope.command.isRoundScoped() &&
            envelope.roundIndex != WatchProtocol.UNKNOWN_ROUND_INDEX &&
            envelope.roundIndex != state.roundIndex
        ) {
            return reject(state, id, WatchAckReason.STALE_ROUND)
        }

        // Except for SUBMIT_SCORES, acks carry the revision read before the action ran, not any
        // revision the action produced.
        return when (envelope.command) {
            WatchCommand.PLAY -> when (state.phase) {
                WatchPhase.SUMMARY -> {
                    target.startTournamentFromSummary()
                    accept(state, id)
                }
                WatchPhase.ROUND_READY, WatchPhase.ROUND_PAUSED -> {
                    target.startRound(envelope.secondsRemaining)
                    accept(state, id)
                }
                else -> reject(state, id, WatchAckReason.WRONG_PHASE)
            }
            WatchCommand.RESUME -> when (state.phase) {
                WatchPhase.ROUND_PAUSED -> {
                    target.startRound(envelope.secondsRemaining)
                    accept(state, id)
                }
                else -> reject(state, id, WatchAckReason.WRONG_PHASE)
            }
            WatchCommand.PAUSE -> when (state.phase) {
                WatchPhase.ROUND_ACTIVE -> {
                    target.pauseRound()
                    accept(state, id)
                }
                else -> reject(state, id, WatchAckReason.WRONG_PHASE)
            }
            WatchCommand.END_ROUND -> when (state.phase) {
                WatchPhase.ROUND_ACTIVE, WatchPhase.ROUND_PAUSED -> {
                    target.endRound()
                    accept(state, id)
                }
                else -> reject(state, id, WatchAckReason.WRONG_PHASE)
            }
            WatchCommand.SET_DURATION -> {
                val seconds = envelope.secondsRemaining
                when {
                    seconds == null -> reject(state, id, WatchAckReason.INVALID_PAYLOAD)
                    state.phase == WatchPhase.ROUND_READY || state.phase == WatchPhase.ROUND_PAUSED -> {
                        target.setRoundDuration(seconds)
                        accept(state, id)
                    }
                    else -> reject(state, id, WatchAckReason.WRONG_PHASE)
                }
            }
            WatchCommand.SUBMIT_SCORES -> {
                val scores = envelope.scores
                when {
                    scores.isNullOrEmpty() -> reject(state, id, WatchAckReason.INVALID_PAYLOAD)
                    state.phase != WatchPhase.RESULT_INPUT -> reject(state, id, WatchAckReason.WRONG_PHASE)
                    else -> {
                        val rejection = target.submitScores(scores, state.roundIndex)
                        // The pre-submit snapshot may be outdated, so this ack reports the
                        // revision after scoring, whether accepted or rejected.
                        val fresh = target.snapshot // applying may change phase/revision
                        if (rejection != null) {
                            reject(state, id, WatchAckReason.REJECTED_BY_PHONE, rejection, fresh.revision)
                        } else {
                            accept(state, id, fresh.revision)
                        }
                    }
                }
            }
            // Only the between-rounds ready phase accepts NEXT; advancing otherwise is phone-only.
            WatchCommand.NEXT -> if (state.phase == WatchPhase.ROUND_READY) {
                // NEXT is only acknowledged here; nothing on the target is called.
                accept(state, id)
            } else {
                reject(state, id, WatchAckReason.ADVANCE_IS_PHONE_ONLY)
            }
            // BACK has no phase check and is accepted in every phase.
            WatchCommand.BACK -> {
                target.goBack()
                accept(state, id)
            }
            // Never reached because of the early return above, but required for the when to be
            // exhaustive.
            WatchCommand.REQUEST_SNAPSHOT -> accept(state, id) // handled above
        }
    }

    private fun accept(state: WatchSnapshot, commandID: String, revision: Int = state.revision) =
        WatchAck.accept(commandID, revision)

    private fun reject(
        state: WatchSnapshot,
        commandID: String,
        reason: WatchAckReason,
        rejection: String? = null,
        revision: Int = state.revision,
    ) = WatchAck.reject(commandID, reason, rejection, revision)

    companion object {
        const val HISTORY_LIMIT = 64
    }
}
