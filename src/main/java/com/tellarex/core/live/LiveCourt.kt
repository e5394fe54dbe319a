/*
 * Holds one court's live match state, serialized with kotlinx.serialization; the person id lists
 * use snake_case wire names and may contain null entries.
 */
package com.tellarex.core.live

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LiveCourt(
    val court: Int,
    val matchId: String,
    val pair1: List<String>,
    val pair2: List<String>,
    val score1: Int? = null,
    val score2: Int? = null,
    val resultState: LiveCourtResultState? = null,
    @SerialName("pair1_person_ids")
    val pair1PersonIds: List<String?>? = null,
    @SerialName("pair2_person_ids")
    val pair2PersonIds: List<String?>? = null,
) {
    /**
     * True only when both scores are present, so a score1 of 6 with score2 still null gives false.
     */
    val hasCompleteScore: Boolean
        get() = score1 != null && score2 != null
}
