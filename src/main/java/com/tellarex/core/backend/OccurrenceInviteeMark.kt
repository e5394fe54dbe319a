package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
data class OccurrenceInviteeMark(
    val personId: String? = null,
    val state: String,
) {
    enum class State { PENDING, DECLINED }

    /**
     * Only "declined" is DECLINED; every other state reads as PENDING.
     */
    val inviteeState: State
        get() = when (state) {
            "declined" -> State.DECLINED
            else -> State.PENDING
        }
}
