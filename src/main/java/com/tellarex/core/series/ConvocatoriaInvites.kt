package com.tellarex.core.series

import com.tellarex.core.backend.SeriesInviteClient
import com.tellarex.core.backend.SeriesInviteResult
import java.util.concurrent.CancellationException

/**
 * The batch fan-out for convocatoria invites: one invite per person, sent in
 * order and tallied.
 *
 * ## Ordering is a contract
 *
 * A limit, a closed date or a transport error stops the batch, but the people
 * before it were already handled. So counting is never abandoned for the stop:
 * a thrown error surfaces as [Tally.error] with everything before it still counted.
 */
object ConvocatoriaInvites {

    /**
     * What a batch came back with. The sets hold the person ids that were invited.
     */
    data class Tally(
        /** Newly invited. */
        val sent: Int = 0,
        /** Already had an invite from before. */
        val alreadySent: Int = 0,
        /** People that could not be reached (no account, blocked or not allowed). */
        val notInvited: Int = 0,
        /** Were not allowed to be invited. A subset of [notInvited]. */
        val notAllowed: Int = 0,
        /** The batch hit the cap and stopped. */
        val limitReached: Boolean = false,
        /** The date is not taking invites; the batch stopped. */
        val dateNotOpen: Boolean = false,
        /** Not counted as invited because a stop or an error cut the batch short. */
        val notTried: Int = 0,
        /** Everyone who got an invite, new or earlier. */
        val delivered: Set<String> = emptySet(),
        /** Already in. */
        val alreadyIn: Set<String> = emptySet(),
        /** Declined before. */
        val declined: Set<String> = emptySet(),
        /**
         * A failure that aborted the batch. The counts before it are
         * still right — that is the ordering contract above.
         */
        val error: Exception? = null,
    )

    /**
     * Sends one invite per person, sequentially and in order, and tallies the
     * result. Returns rather than throws on a stop or a failure, so the caller
     * always learns what was invited before the trouble started.
     */
    suspend fun send(
        client: SeriesInviteClient,
        occurrenceId: String,
        personIds: List<String>,
        includeSeries: Boolean = false,
    ): Tally {
        /**
         * Each step copies an immutable Tally, so any early return carries only people before the
         * current index. An empty list returns all zeros.
         */
        var tally = Tally()
        for ((index, personId) in personIds.withIndex()) {
            val result = try {
                client.inviteToOccurrence(
                    occurrenceId = occurrenceId,
                    personId = personId,
                    includeSeries = includeSeries,
                )
            } catch (e: CancellationException) {
                // Never swallow cancellation: losing it would keep fanning out
                // after the work was asked to stop.
                throw e
            } catch (e: Exception) {
                // The failing person counts as not tried: 5 people failing at index 2 gives
                // notTried = 3.
                return tally.copy(notTried = personIds.size - index, error = e)
            }
            when (result) {
                // Counts and sets differ for a repeated id: sending one id twice adds 2 to sent
                // but one entry to delivered.
                SeriesInviteResult.SENT -> tally = tally.copy(
                    sent = tally.sent + 1, delivered = tally.delivered + personId,
                )
                SeriesInviteResult.ALREADY_SENT -> tally = tally.copy(
                    alreadySent = tally.alreadySent + 1, delivered = tally.delivered + personId,
                )
                // ALREADY_IN and DECLINED add to no count, so the counts can sum to less than
                // personIds.size.
                SeriesInviteResult.ALREADY_IN -> tally = tally.copy(
                    alreadyIn = tally.alreadyIn + personId,
                )
                SeriesInviteResult.DECLINED -> tally = tally.copy(
                    declined = tally.declined + personId,
                )
                // The person who hit the stop is in notTried and not in delivered: 4 people
                // stopping at index 1 gives notTried = 3.
                SeriesInviteResult.LIMIT_REACHED ->
                    return tally.copy(limitReached = true, notTried = personIds.size - index)
                SeriesInviteResult.NOT_OPEN ->
                    return tally.copy(dateNotOpen = true, notTried = personIds.size - index)
                // Not allowed counts as not invited, and is also counted apart.
                SeriesInviteResult.NOT_ALLOWED -> tally = tally.copy(
                    notInvited = tally.notInvited + 1, notAllowed = tally.notAllowed + 1,
                )
                // No account, or blocked: only the count is kept.
                SeriesInviteResult.NO_ACCOUNT, SeriesInviteResult.BLOCKED ->
                    tally = tally.copy(notInvited = tally.notInvited + 1)
            }
        }
        /**
         * A run that finishes always has notTried = 0 and no stop flag.
         */
        return tally
    }
}
