package com.tellarex.core.organizer

import java.util.UUID

/**
 * A user-facing moment worth announcing, identified by a unique id.
 */
public data class OnePadelMoment(
    val kind: Kind,
    val id: String = UUID.randomUUID().toString(),
) {
    /**
     * Two moments with the same kind are never equal, because each gets a fresh random id unless
     * one is passed.
     */
    public sealed interface Kind {
        data class RoundStarted(val number: Int, val total: Int, val seconds: Int) : Kind
        data class RetaStarted(val title: String, val players: Int, val rounds: Int?) : Kind
    }
}
