/*
 * Serializable round of a live event that holds its timing and courts, keeping the end time as a
 * string and parsing it only when asked.
 */
package com.tellarex.core.live

import com.tellarex.core.backend.SocialDates
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class LiveRound(
    val index: Int,
    val number: Int,
    val durationSeconds: Int,
    val endsAt: String? = null,
    val pausedRemainingSeconds: Int? = null,
    val courts: List<LiveCourt> = emptyList(),
) {
    /**
     * Has no backing field, so it is recomputed by SocialDates.parse on every read and left out of
     * the serialized form.
     */
    val endsAtInstant: Instant? get() = SocialDates.parse(endsAt)
}
