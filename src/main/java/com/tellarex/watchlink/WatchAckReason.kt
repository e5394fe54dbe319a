/*
 * Lists the reasons a watch command can be rejected. Each constant is serialized under its
 * camelCase @SerialName rather than its Kotlin constant name, so the wire strings stay stable if
 * the constants are renamed.
 */
package com.tellarex.watchlink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WatchAckReason {
    @SerialName("otherTournament") OTHER_TOURNAMENT,
    @SerialName("staleRound") STALE_ROUND,
    @SerialName("wrongPhase") WRONG_PHASE,
    @SerialName("invalidPayload") INVALID_PAYLOAD,
    @SerialName("rejectedByPhone") REJECTED_BY_PHONE,
    @SerialName("advanceIsPhoneOnly") ADVANCE_IS_PHONE_ONLY,
    @SerialName("noTournament") NO_TOURNAMENT,
    @SerialName("incompatibleVersion") INCOMPATIBLE_VERSION,
}
